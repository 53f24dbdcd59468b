/*
 * Screen callbacks for UV data: delivering a day's data, showing loading and error messages, and
 * resetting the clock or algorithm day.
 */
package com.dallero.presenter.pyd;

import com.dallero.data.entity.uv.UVDataInfo;

public interface IPydView {
   void NewDataReady(UVDataInfo uvDataInfo);
    void ShowDataLoadingMessage();
    void HideDataLoadingMessage();
   void ShowNoLocationAvailableMessage();
   void ShowFailedToDownloadDataMessage();
    void ShowDataInvalidMessage(String uvDataDate);

   void ClearClock();
    void SetAlgorithmDay();
}
