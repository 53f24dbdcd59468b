package com.dallero.domain.services.ad;

import android.content.Context;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.program.AdData;
import com.dallero.data.repository.AdRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.ProgramRepository;

import java.util.ArrayList;
import java.util.Random;

public class AdService {
    private AdRepository m_AdRepository;
    private ProgramRepository m_ProgramRepository;

    public AdService(Context context) {
        m_AdRepository = new AdRepository(DataAccess.Database, context, DorsalorApplication.LockDB);
        m_ProgramRepository = new ProgramRepository(DataAccess.Database, context, DorsalorApplication.LockDB);
    }

    /**
     * Gets the ad to display for a given page
     * If no ad should be displayed, null is returned
     * @param pageName The page name
     * @return The ad to display
     */
    public AdData getAdToDisplay(String pageName) {
        ArrayList<AdData> ads = m_AdRepository.getAllAdsForPage(pageName);

        //Check if welcome ad
        AdData adToDisplay = null;
        // Welcome ads come before Information ads. The first unshown one in list order is chosen.
        for (AdData ad : ads) {
            if (ad.AdType.equals("Welcome") && !m_AdRepository.isAdAlreadyShown(ad.AdId)) {
                adToDisplay = ad;
                break;
            }
        }

        //Check if information ad
        if (adToDisplay == null) {
            for (AdData ad : ads) {
                if (ad.AdType.equals("Information") && !m_AdRepository.isAdAlreadyShown(ad.AdId)) {
                    adToDisplay = ad;
                    break;
                }
            }
        }

        //Mark Welcome or information ad as shown
        if (adToDisplay != null) {
            // Only Welcome and Information ads are marked, so each appears once. Weighted ads can
            // repeat.
            m_AdRepository.markAdAsShown(adToDisplay.AdId);
        }

        //Check if normal ad
        if (adToDisplay == null) {
            int runningTime = m_ProgramRepository.getProgram().AdsThrottle;

            ArrayList<AdData> adWithWeight = new ArrayList<>();
            for (AdData ad : ads) {
                if (ad.AdType.equals("Ad")) {
                    // Each ad goes in Weight times, so weights 3 and 1 give a 3-in-4 chance for
                    // the first.
                    for (int  i = 0; i < ad.Weight; i++) {
                        adWithWeight.add(ad);
                    }
                }
            }

            if  (adWithWeight.size() > 0) {

                adToDisplay = adWithWeight.get(new Random().nextInt(adWithWeight.size()));
                // Keeps the picked ad only when the draw hits the last value. With AdsThrottle 4
                // that is one call in four. AdsThrottle must be positive or nextInt throws.
                if (new Random().nextInt(runningTime) != --runningTime) {
                    adToDisplay = null;
                }
            }
        }

        return adToDisplay;
    }
}
