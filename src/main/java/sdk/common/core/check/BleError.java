package sdk.common.core.check;

public enum BleError {
    ERROR_BLUETOOTH_DISABLE,
    ERROR_GPS_DISABLE,
    ERROR_NOT_LOCATION_PERMISSION
}
