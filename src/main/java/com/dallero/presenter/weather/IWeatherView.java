/*
 * Declares the callbacks WeatherPresenter uses to update the weather screen: the top summary, the
 * location or its absence, loading and failure messages, and the state of the toggle button.
 */
package com.dallero.presenter.weather;

import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;

public interface IWeatherView {

    void FillTopWeatherUvInfo(WeatherModel weatherModel);

    void SetNoLocationInfo();

    void SetLocation(WeatherModel weatherModel);

    void ShowFailedToDownloadDataMessage();

    void ShowDataLoadingMessage();

    void HideDataLoadingMessage();

    void ShowLocationNotAvailableMessage();

    void ToggleShowButton(PreferedWatherInfoEnum currentPreferedWatherInfo, UvDataType currentUvDataType);
}
