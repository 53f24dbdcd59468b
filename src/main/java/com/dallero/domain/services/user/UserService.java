/*
 * Exposes user preferences, onboarding flags, the user identifier, a token and saved and device
 * locations. Each method forwards its call and its value unchanged to one UserRepository. That
 * repository is built from the Context passed to the constructor. The service adds no checks,
 * caching or conversion of its own, so any default or failure behaviour comes from the repository.
 */
package com.dallero.domain.services.user;

import android.content.Context;
import android.support.v4.util.Pair;

import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;
import com.dallero.data.repository.UserRepository;

public class UserService
{
    /**
     * Created once in the constructor; every getter and saver in this class goes through this
     * single repository instance.
     */
    private UserRepository m_UserRepository;

    public UserService(Context context)
    {
        m_UserRepository = new UserRepository(context);
    }

    public PreferedWatherInfoEnum getPreferedWatherInfo()
    {
        return m_UserRepository.getPreferedWatherInfo();
    }

    public void savePreferedWatherInfo(PreferedWatherInfoEnum info)
    {
        m_UserRepository.savePreferedWatherInfo(info);
    }

    public boolean shouldShowIntro()
    {
        return m_UserRepository.shouldShowIntro();
    }

    public boolean shouldShowConsent()
    {
        return m_UserRepository.shouldShowConsent();
    }

    public void didShowIntro()
    {
        m_UserRepository.didShowIntro();
    }

    public String getCurrentUserUUID()
    {
        return m_UserRepository.getCurrentUserUUID();
    }

    public void savePreferedUVDataType(UvDataType uvDataType)
    {
        m_UserRepository.savePreferedUvDataType(uvDataType);
    }

    public boolean getNoSPF()
    {
        return m_UserRepository.getNoSPF();
    }

    public void saveNoSPF(boolean noSPF)
    {
        m_UserRepository.saveNoSPF(noSPF);
    }

    public int getEnvironment()
    {
        return m_UserRepository.getEnvironment();
    }

    public void saveEnvironment(int environment)
    {
        m_UserRepository.saveEnvironment(environment);
    }

    public String getToken() {
        return m_UserRepository.getToken();
    }

    public UvDataType getPreferedUVDataType()
    {
        return m_UserRepository.getPreferedUvDataType();
    }

    public int getDataTooOldToShowMinutes()
    {
        return m_UserRepository.getDataTooOldToShowMinutes();
    }

    public String getAlgorithmDay()
    {
        return m_UserRepository.getAlgorithmDay();
    }

    public void setAlgorithmDay(String algorithmDay)
    {
        m_UserRepository.setAlgorithmDay(algorithmDay);
    }

    /**
     * The pair's first element is used as latitude and its second as longitude, matching how
     * UvService passes such pairs to distanceBetween. UvService treats a pair of exactly (0, 0)
     * from this call as no saved location.
     */
    public Pair<Double, Double> getLastSavedLocation()
    {
        return m_UserRepository.getLastSavedLocation();
    }

    /**
     * UvService checks this result for null and falls back to the saved location when the device
     * position cannot be resolved.
     */
    public Pair<Double, Double> getUsersDeviceCurrentLocation()
    {
        return m_UserRepository.getUsersDeviceCurrentLocation();
    }

    /**
     * UvService calls this after switching to a device location, so later reads of the saved
     * location return the new position.
     */
    public void updateLastSavedLocation(Pair<Double, Double> newLocation)
    {
        m_UserRepository.updateLastSavedLocation(newLocation);
    }
}
