package org.ksoap2;

/**
 * Stand-in for ksoap2-android's SoapEnvelope (the library is not served by a registry): the SOAP
 * version constant and the body objects the app sets and reads.
 */
public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
