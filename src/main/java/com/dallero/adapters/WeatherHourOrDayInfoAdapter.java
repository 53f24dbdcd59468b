/*
 * Binds a list of WeatherInfo entries to RecyclerView rows, using an hourly or a daily row layout
 * that the constructor flag picks once for the adapter's life. The three public setters replace
 * the list, the temperature unit or the preferred extra info, then call notifyDataSetChanged so
 * every visible row is rebound with the new state. onCreateViewHolder stores the parent ViewGroup,
 * and onBindViewHolder reads its Context for strings and the locale, so binding relies on a holder
 * having been created first. Binding fills text, visibility and icon for each row, and then hourly
 * entries that are not plain hours overwrite most of that with an event label.
 */
package com.dallero.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;
import com.dallero.domain.entity.WeatherDayInfo;
import com.dallero.domain.entity.WeatherHourInfo;
import com.dallero.domain.entity.WeatherInfo;
import com.dallero.domain.services.weather.WeatherService;
import com.dallero.utils.Utils;
import com.dallero.view.WindDirectionView;

import java.util.ArrayList;

public class WeatherHourOrDayInfoAdapter extends RecyclerView.Adapter<WeatherHourOrDayInfoAdapter.WeatherHourInfoViewHolder> {

    /**
     * Entries must be WeatherHourInfo when the hour flag is set and WeatherDayInfo otherwise,
     * because onBindViewHolder casts each entry by that flag; the list must be non-null for
     * getItemCount.
     */
    private ArrayList<? extends WeatherInfo> m_wHourInfo;
    /**
     * Overwritten on each onCreateViewHolder call; used only as a source of Context.
     */
    private ViewGroup m_Parent;
    private WeatherService.TemperatureType m_temperatureType;
    private PreferedWatherInfoEnum m_prefWeatherInfo;
    /**
     * Fixed at construction; it selects the row layout, which child views the holder looks up, and
     * the cast applied to each entry.
     */
    private boolean m_isWeatherHourInfoAdapter;

    public WeatherHourOrDayInfoAdapter(
            ArrayList<? extends WeatherInfo> wHourInfo,
            WeatherService.TemperatureType temperatureType,
            PreferedWatherInfoEnum preferedWatherInfo,
            boolean isWeatherHourInfoAdapter
    ) {
        m_wHourInfo = wHourInfo;
        m_prefWeatherInfo = preferedWatherInfo;
        m_temperatureType = temperatureType;
        m_isWeatherHourInfoAdapter = isWeatherHourInfoAdapter;
    }

    public void LoadWeatherHourList(ArrayList<? extends WeatherInfo> wHourInfo) {

        // The reference is stored as given, not copied.
        m_wHourInfo = wHourInfo;
        notifyDataSetChanged();

    }

    public void ChangeTemperature(WeatherService.TemperatureType temperatureType) {

        m_temperatureType = temperatureType;
        notifyDataSetChanged();

    }

    public void ChangePreferedWeatherType(PreferedWatherInfoEnum prefWeatherType)
    {
        m_prefWeatherInfo = prefWeatherType;
        notifyDataSetChanged();
    }

    @Override
    public WeatherHourInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so layout params resolve.
        View v = m_isWeatherHourInfoAdapter ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_weather_hour, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_weather_day, parent, false);

        // The flag tells the holder to look up tvHour, or tvDay plus llRain, so it must match the
        // inflated layout.
        WeatherHourInfoViewHolder vh = new WeatherHourInfoViewHolder(v, m_isWeatherHourInfoAdapter);

        m_Parent = parent;

        return vh;
    }

    @Override
    public void onBindViewHolder(WeatherHourInfoViewHolder holder, int position) {

        WeatherInfo wHourInfo = m_wHourInfo.get(position);

        // temp is a format string with a placeholder for Temp; every unit other than Fahrenheit
        // uses the Celsius string.
        String temp = m_Parent.getContext().getString(R.string.weather_temp_celcius);

        if (m_temperatureType == WeatherService.TemperatureType.Fahrenheit)
            temp = m_Parent.getContext().getString(R.string.weather_temp_fahrenheit);

        if (m_isWeatherHourInfoAdapter) {
            // The first hourly row shows the "now" text instead of its hour number.
            String hour = position == 0 ? m_Parent.getContext().getString(R.string.weather_now_text) : String.valueOf(((WeatherHourInfo) wHourInfo).Hour);
            holder.tvHourOrDay.setText(hour);
        } else {
            String day = String.valueOf(((WeatherDayInfo) wHourInfo).Day);
            holder.tvHourOrDay.setText(day);
        }

        // Formats with the device locale to one decimal, so 12.34 becomes "12.3", or "12,3" in
        // locales that use a decimal comma.
        holder.tvWindSpeed.setText(String.format(m_Parent.getContext().getResources().getConfiguration().locale, "%.1f", wHourInfo.windSpeed));

        holder.tvTemp.setText(String.format(m_Parent.getContext().getResources().getConfiguration().locale, temp, wHourInfo.Temp));

        // Rows are recycled, so both branches set every visibility the other branch changes. Hour
        // rows use INVISIBLE to keep their width, while day rows collapse the whole llRain with
        // GONE. Day rows wrap the probability, so a value X is shown as " (X)".
        if (wHourInfo.ExtraInfo != null && !wHourInfo.ExtraInfo.equals("")) {
            holder.tvExtraInfo.setText(wHourInfo.ExtraInfo);
            String rainProb = m_isWeatherHourInfoAdapter ? wHourInfo.RainProbability : " (" + wHourInfo.RainProbability + ")";
            holder.tvRainProbability.setText(rainProb);
            holder.tvRainProbability.setVisibility(View.VISIBLE);
            holder.tvExtraInfo.setVisibility(View.VISIBLE);
            if (!m_isWeatherHourInfoAdapter) holder.llRain.setVisibility(View.VISIBLE);
        } else {
            if (!m_isWeatherHourInfoAdapter) holder.llRain.setVisibility(View.GONE);
            holder.tvExtraInfo.setVisibility(View.INVISIBLE);
            holder.tvRainProbability.setVisibility(View.INVISIBLE);
        }


        holder.ivWeatherIcon.setImageResource(wHourInfo.Icon);
        holder.tvTemp.setVisibility(View.VISIBLE);

        // The arrow is turned half a turn from the bearing: a bearing of 270 gives 90, and a
        // bearing of 90 gives -90.
        holder.windDirection.RotateViewAcordingToWindBearing((int) (wHourInfo.WindBearing - 180));

        // Only these two cases set the UV and wind visibilities. With uv, a null or zero Uv shows
        // "-"; the zero test unboxes Uv, which is why the null test comes first.
        switch (m_prefWeatherInfo)
        {
            case uv:
                holder.llWindInfoContainer.setVisibility(View.INVISIBLE);
                holder.tvUv.setVisibility(View.VISIBLE);
                if(wHourInfo.Uv != null && wHourInfo.Uv != 0)
                    holder.tvUv.setText(String.format(m_Parent.getContext().getResources().getConfiguration().locale, m_Parent.getContext().getString(R.string.weather_uv_text), wHourInfo.Uv));
                else
                    holder.tvUv.setText("-");

                break;

            case wind:
                holder.tvWindSpeed.setVisibility(View.VISIBLE);
                holder.windDirection.setVisibility(View.VISIBLE);
                holder.llWindInfoContainer.setVisibility(View.VISIBLE);
                holder.tvUv.setVisibility(View.INVISIBLE);

                break;
        }

        // Non-hour entries such as sunrise, noon and sunset reuse the hourly row. They show
        // TimeString as the label and the event name in the temperature slot, and blank the rain,
        // extra info and wind fields that were set above.
        if (m_isWeatherHourInfoAdapter) {
            WeatherHourInfo hourInfo = (WeatherHourInfo) wHourInfo;

            if (hourInfo.Type != WeatherHourInfo.InfoType.hour) {
                holder.tvHourOrDay.setText(hourInfo.TimeString);

                holder.tvUv.setText("");

                switch (hourInfo.Type) {
                    case sunrise:
                        holder.tvTemp.setText(m_Parent.getContext().getString(R.string.sunrise_text));
                        break;
                    case noon:
                        holder.tvTemp.setText(m_Parent.getContext().getString(R.string.noon_text));

                        holder.tvUv.setVisibility(View.VISIBLE);
                        holder.tvUv.setText(String.format(m_Parent.getContext().getResources().getConfiguration().locale, m_Parent.getContext().getString(R.string.weather_uv_text), wHourInfo.Uv));

                        break;
                    case sunset:
                        holder.tvTemp.setText(m_Parent.getContext().getString(R.string.sunset_text));
                        break;

                    default:
                        holder.tvTemp.setText("");
                        break;
                }

                holder.llWindInfoContainer.setVisibility(View.INVISIBLE);
                holder.tvRainProbability.setText("");
                holder.tvExtraInfo.setText("");
                holder.tvRainProbability.setText("");
                holder.tvWindSpeed.setText("");
                holder.windDirection.setVisibility(View.INVISIBLE);

            }
        }
    }

    @Override
    public int getItemCount() {
        return m_wHourInfo.size();
    }

    /**
     * Caches the row's child views and sets the regular typeface once per holder, so binding does
     * no lookups. llRain stays null in hourly holders, which is why onBindViewHolder touches it
     * only for day rows.
     */
    public static class WeatherHourInfoViewHolder extends RecyclerView.ViewHolder {
        TextView tvHourOrDay;
        LinearLayout llRain;
        TextView tvExtraInfo;
        TextView tvTemp;
        TextView tvRainProbability;
        TextView tvUv;
        TextView tvWindSpeed;
        WindDirectionView windDirection;
        ImageView ivWeatherIcon;
        LinearLayout llWindInfoContainer;

        WeatherHourInfoViewHolder(View view, boolean isWeatherHourInfo) {
            super(view);
            if (isWeatherHourInfo) {
                tvHourOrDay = (TextView) view.findViewById(R.id.tvHour);
            } else {
                tvHourOrDay = (TextView) view.findViewById(R.id.tvDay);
                llRain = (LinearLayout) view.findViewById(R.id.llRain);
            }
            tvExtraInfo = (TextView) view.findViewById(R.id.tvExtraInfo);
            tvTemp = (TextView) view.findViewById(R.id.tvTemp);
            tvRainProbability = (TextView) view.findViewById(R.id.tvRainProbability);
            tvUv = (TextView) view.findViewById(R.id.tvUv);
            llWindInfoContainer = (LinearLayout)view.findViewById(R.id.llWindInfoContainer);
            tvWindSpeed = (TextView) view.findViewById(R.id.tvWindSpeed);
            windDirection = (WindDirectionView) view.findViewById(R.id.windDirection);
            ivWeatherIcon = (ImageView) view.findViewById(R.id.ivWeatherIcon);

            // The typeface is applied only at creation and is kept when the row is recycled.
            tvHourOrDay.setTypeface(Utils.getTypefaceRegular(view.getContext()));
            tvExtraInfo.setTypeface(Utils.getTypefaceRegular(view.getContext()));
            tvTemp.setTypeface(Utils.getTypefaceRegular(view.getContext()));
            tvRainProbability.setTypeface(Utils.getTypefaceRegular(view.getContext()));
            tvUv.setTypeface(Utils.getTypefaceRegular(view.getContext()));
            tvWindSpeed.setTypeface(Utils.getTypefaceRegular(view.getContext()));


        }
    }


}
