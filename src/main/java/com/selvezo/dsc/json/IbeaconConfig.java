/*
 * Tuning values for beacon handling: a minimum size, a maximum distance, near-elder and near-room
 * distances, and the distance limit for confirming a service. The no-arg constructor keeps the
 * built-in defaults of 3, 8, 1, 3 and 0.6f. The five-argument constructor and the setters replace
 * them with no range or order checks.
 */
package com.selvezo.dsc.json;

public class IbeaconConfig {
    /**
     * Defaults stay in force unless a constructor argument or setter replaces them.
     */
    private int minSize = 3;
    private int maxDistance = 8;
    private int nearElderDistance = 1;
    private int nearRoomDistance = 3;

    //确认提供服务的有效距离
    private float confirmServiceMaxDistance = 0.6f;

    public IbeaconConfig(){
    }

    /**
     * Sets all five values at once, in the same order as the fields. Nothing checks that the near
     * distances stay below maxDistance.
     */
    public IbeaconConfig(int minSize, int maxDistance, int nearElderDistance, int nearRoomDistance, float confirmServiceMaxDistance) {
        this.minSize = minSize;
        this.maxDistance = maxDistance;
        this.nearElderDistance = nearElderDistance;
        this.nearRoomDistance = nearRoomDistance;
        this.confirmServiceMaxDistance = confirmServiceMaxDistance;
    }

    /**
     * Float, unlike the int distances, so fractional limits such as the 0.6f default can be held.
     */
    public void setConfirmServiceMaxDistance(float confirmServiceMaxDistance){
        this.confirmServiceMaxDistance = confirmServiceMaxDistance;
    }
    public float getConfirmServiceMaxDistance(){
        return this.confirmServiceMaxDistance;
    }

    public int getNearRoomDistance() {
        return nearRoomDistance;
    }

    public void setNearRoomDistance(int nearRoomDistance) {
        this.nearRoomDistance = nearRoomDistance;
    }

    public int getNearElderDistance() {
        return nearElderDistance;
    }

    public void setNearElderDistance(int nearElderDistance) {
        this.nearElderDistance = nearElderDistance;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }
}
