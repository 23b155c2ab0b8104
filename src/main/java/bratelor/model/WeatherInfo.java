/*
 * Parses a weather JSON object into a place name, a temperature and description from its weather
 * object, and an air quality index and air description from its air object. Each nested object is
 * optional, and its fields stay null when that object is absent. A static helper maps a
 * description to a drawable by keyword matching.
 */
package bratelor.model;

import com.galvoza.bratelor.R;

import org.json.JSONObject;

public class WeatherInfo {
    private String name;
    private Double temperature;
    private String aqi;
    private String description;
    private String airDescription;

    public WeatherInfo(JSONObject weatherInfo) {
        try {
            // A missing or non-string name makes getString throw, and that JSONException leaves
            // the constructor unchecked through sneakyThrow.
            this.name=weatherInfo.getString("name");
            if (weatherInfo.has("weather")) {
                JSONObject weather=weatherInfo.getJSONObject("weather");
                // optDouble yields NaN when the temperature is missing or not numeric, so the
                // field is null only when the weather object itself is absent.
                this.temperature=weather.optDouble("temperature");
                // The null fallback keeps a missing description null rather than an empty string.
                this.description=weather.optString("description",null);
            }
            if (weatherInfo.has("air")) {
                JSONObject air=weatherInfo.getJSONObject("air");
                this.aqi=air.optString("aqi",null);
                this.airDescription=air.optString("description",null);
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The checks run in order and the first match wins, and matching is case-sensitive. For
     * example, "thunderstorm with rain" contains "rain" and so gets ic_weather_1 rather than
     * ic_weather_2, and "sunny" contains "sun" and gets ic_weather_5.
     */
    public static Integer iconForWeather(String airDescription) {
        if (airDescription.contains("rain")||airDescription.contains("mist")) {
            return  R.drawable.ic_weather_1;
        }
        if (airDescription.contains("thunderstorm")||airDescription.contains("drizzle")) {
            return  R.drawable.ic_weather_2;
        }
        if (airDescription.contains("clouds")) {
            return  R.drawable.ic_weather_3;
        }
        if (airDescription.contains("snow")||airDescription.contains("fog")) {
            return  R.drawable.ic_weather_4;
        }
        if (airDescription.contains("sun")||airDescription.contains("clear")) {
            return  R.drawable.ic_weather_5;
        }
        if (airDescription.contains("smoke")||airDescription.contains("haze")||
                airDescription.contains("dust")||airDescription.contains("ash")) {
            return  R.drawable.ic_weather_6;
        }
        if (airDescription.contains("wind")) {
            return  R.drawable.ic_weather_7;
        }
        // Text that matches none of the keywords, such as "Rain" with a capital letter, gets this
        // default icon.
        return  R.drawable.ic_weather_0;
    }

    public String getAqi() {
        return aqi;
    }

    public String getName() {
        return name;
    }

    public Double getTemperature() {
        return temperature;
    }

    public String getDescription() {
        return description;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
