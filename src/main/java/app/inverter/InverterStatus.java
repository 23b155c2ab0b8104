/*
 * Abstract inverter reading. Subclasses supply the on/off and source flags, the mains, output and
 * battery voltages, the battery currents and the load percent.
 */
package app.inverter;

/**
 * One reading of an inverter: mains, output, battery and load values.
 */
public abstract class InverterStatus {
    public abstract boolean isSwitchOn();
    public abstract boolean isMainsConnected();
    public abstract boolean isOnBackup();
    public abstract boolean isCharging();
    public abstract double getMainsVoltage();
    public abstract double getOutputVoltage();
    public abstract double getBatteryVoltage();
    public abstract double getBatteryChargeCurrent();
    public abstract double getBatteryDischargeCurrent();
    public abstract double getLoadPercent();
}
