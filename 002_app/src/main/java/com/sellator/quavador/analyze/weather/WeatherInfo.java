package com.sellator.quavador.analyze.weather;

/**
 * One day of the forecast as the weather cards show it. The temperatures keep their label words
 * ("低温 18℃", "高温 28℃"), which the cards strip.
 */
public class WeatherInfo {
    public String week;
    public String description;
    public String tempL;
    public String tempH;
}
