package ru.alrafen.istudioshop.net.yandex;

/**
 * A network location: the position and its precision in metres, or the error that stood in its way.
 */
public class LbsInfo {

    public String lbsLatitude;
    public String lbsLongtitude;
    public String lbsPrecision;
    public boolean isError;
    public String errorMessage;
}
