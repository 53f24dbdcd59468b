/*
 * Declares the callbacks UvIndexPresenter uses to show one day's UV data and loading or error
 * messages, and to clear the graph.
 */
package com.dallero.presenter.uv;

import com.dallero.data.entity.uv.UVDataInfo;

public interface IUvIndexView {

    void NewDataReady(UVDataInfo dayInfo);
    void ShowFailedToDownloadDataMessage();
    void ShowNoLocationAvailableMessage();
    void ShowDataLoadingMessage();
    void HideDataLoadingMessage();
    void WriteDataTooOldUnderGraph(String date);
    void ShowDataInvalidMessage(String message);
    void ClearGraph();
}
