/*
 * Startup routine that refreshes the system settings from the web service and then the program.
 * startApp replaces each factor and level table with the downloaded rows, writes typed key-value
 * settings into shared preferences and may download firmware. A failure in that step is swallowed
 * when settings were stored earlier. It then updates the program under
 * DorsalorApplication.LockUpdate, the lock ApplicationObserver also uses.
 */
package com.dallero.domain.services.common;

import android.content.Context;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.setting.DailyMaxData;
import com.dallero.data.entity.setting.DiffuseFactorData;
import com.dallero.data.entity.setting.KeyValueData;
import com.dallero.data.entity.setting.ReflectionFactorData;
import com.dallero.data.entity.setting.SensitivityFactorData;
import com.dallero.data.entity.setting.SystemSettingData;
import com.dallero.data.entity.setting.TanLevelData;
import com.dallero.data.net.setting.SettingWebServiceClient;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.SettingRepository;
import com.dallero.data.repository.UserRepository;
import com.dallero.domain.services.program.ProgramService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class StartUpService {
    private UtilsSharedPreferences m_UtilsSharedPreferences;

    private SettingRepository m_SettingRepository;
    private UserRepository m_UserRepository;
    private ProgramService m_ProgramService;
    private SettingWebServiceClient m_SettingWebServiceClient;

    public StartUpService(Context context) {
        m_UtilsSharedPreferences = new UtilsSharedPreferences(context);
        m_SettingRepository = new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB);
        m_UserRepository = new UserRepository(context);
        m_ProgramService = new ProgramService(context);
        m_SettingWebServiceClient = new SettingWebServiceClient(context);
    }

    /**
     * Returns false on every path that does not throw; it throws when the settings step fails on a
     * device with no stored settings, or when the program update fails.
     */
    public boolean startApp(int environment, String timezoneId, String whiteLabelUuid, String programId, String colorCode, String fontLocation) throws Exception {
        String token = m_UserRepository.getToken();
        // Read before the download, so the catch block knows whether older settings exist to fall
        // back on.
        boolean hasSettings = m_SettingRepository.hasSettings();

        try {
            SystemSettingData systemSettingData = m_SettingWebServiceClient.getSystemSettings(timezoneId, "", environment);

            // Each table is emptied before its rows are added, so afterwards it holds only the
            // rows from this download.
            m_SettingRepository.deleteReflectionFactors();
            for (ReflectionFactorData reflectionFactorData : systemSettingData.ReflectionFactors) {
                m_SettingRepository.addReflectionFactor(reflectionFactorData.Type, reflectionFactorData.Factor);
            }
            m_SettingRepository.deleteTanLevels();
            for (TanLevelData tanLevelData : systemSettingData.TanLevels) {
                m_SettingRepository.addTanLevel(tanLevelData.Type, tanLevelData.Factor);
            }

            m_SettingRepository.deleteProtectionLevels();
            for (DailyMaxData dailyMaxData : systemSettingData.DailyMaxs) {
                m_SettingRepository.addProtectionLevel(dailyMaxData.SkinType, dailyMaxData.AgeType, dailyMaxData.MaxDose);
            }

            m_SettingRepository.deleteDiffuseFactors();
            for (DiffuseFactorData diffuseFactorData : systemSettingData.DiffuseFactors) {
                m_SettingRepository.addDiffuseFactor(diffuseFactorData.Type, diffuseFactorData.Factor);
            }

            m_SettingRepository.deleteSensitivityFactors();
            for (SensitivityFactorData sensitivityFactorData : systemSettingData.SensitivityFactors) {
                m_SettingRepository.addSensitivityFactor(sensitivityFactorData.Type, sensitivityFactorData.Factor);
            }

            // Type codes outside 0 to 3 are skipped; a Value that does not parse as the chosen
            // number type throws NumberFormatException into the catch below.
            for (KeyValueData keyValueData : systemSettingData.Settings) {
                Utils.log("Adding setting key " + keyValueData.Key + " value " + keyValueData.Value + " type " + keyValueData.Type);
                if (keyValueData.Type == 0) { //String
                    m_UtilsSharedPreferences.putString(keyValueData.Key, keyValueData.Value);
                } else if (keyValueData.Type == 1) { //Integer
                    m_UtilsSharedPreferences.putInt(keyValueData.Key, Integer.parseInt(keyValueData.Value));
                } else if (keyValueData.Type == 2) { //Boolean
                    // parseBoolean never throws; any text other than "true", ignoring case, is
                    // stored as false.
                    m_UtilsSharedPreferences.putBoolean(keyValueData.Key, Boolean.parseBoolean(keyValueData.Value));
                } else if (keyValueData.Type == 3) { //Double
                    m_UtilsSharedPreferences.putDouble(keyValueData.Key, Double.parseDouble(keyValueData.Value));
                }
            }

            // Firmware is fetched only when the stored latest version is strictly higher than the
            // current one; a missing key reads as 0, so latest 1.2 with no current version
            // triggers a download.
            if (m_UtilsSharedPreferences.getDouble("PREF_KEY_LAST_FIRMWARE_VERSION", 0d) > m_UtilsSharedPreferences.getDouble("PREF_KEY_CURRENT_FIRMWARE_VERSION", 0d)) {
                m_SettingWebServiceClient.downloadFirmware();
            }
        } catch (Exception ex) {
            // With settings already stored, the error is swallowed and startup goes on; on a first
            // run it is rethrown and the program update is skipped.
            if (!hasSettings) {
                throw ex;
            }
        }

        // LockUpdate serialises this update with the one ApplicationObserver runs on resume.
        synchronized (DorsalorApplication.LockUpdate) {
            m_ProgramService.updateProgram(token, whiteLabelUuid, programId, colorCode, fontLocation);

            return false;
        }
    }
}
