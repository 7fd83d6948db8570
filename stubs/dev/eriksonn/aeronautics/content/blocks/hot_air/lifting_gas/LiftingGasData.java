// Stand-in for Create Aeronautics' LiftingGasData (the mod is not rebuilt): only the members CyneRa calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas;

public class LiftingGasData {
    public double target;
    public double amount;
    public double nudge;

    public LiftingGasData(double target, double amount, double nudge) {
        this.target = target;
        this.amount = amount;
        this.nudge = nudge;
    }
}
