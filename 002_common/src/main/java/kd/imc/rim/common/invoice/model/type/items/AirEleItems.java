/*
 * Extends AirItems with one String, flightSegment, so an electronic itinerary line carries every
 * AirItems field plus the segment. Its two recognition keys differ only in the case of the first
 * letter.
 */
package kd.imc.rim.common.invoice.model.type.items;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 航空运输电子客票行程单航段明细：增加航段
 */
public class AirEleItems extends AirItems {

    @RecognitionConvert(keys = {"flightSegment", "FlightSegment"})
    @CheckConvert(keys = {"flightSegment"})
    private String flightSegment;

    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
    }
}
