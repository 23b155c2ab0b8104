/*
 * Extends the base inverter status with solar current, voltage and power readings.
 */
package app.inverter;

abstract class AbstractInverterStatus extends InverterStatus {
    public abstract double getSolarCurrent();
    public abstract double getSolarVoltage();
    public abstract double getSolarPower();
}
