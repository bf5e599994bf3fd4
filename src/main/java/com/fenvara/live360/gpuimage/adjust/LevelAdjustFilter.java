/*
 * Shifts the base filter's level by 0.08 and strength by 0.16, and maps percents to fractions.
 * setLevel subtracts what getLevel adds, so setPercent(50) stores about 0.42 and reads back as
 * about 0.5; getPercent truncates toward zero.
 */
package com.fenvara.live360.gpuimage.adjust;

/**
 * 在父类的level和strength基础上加入固定偏移，并提供按百分比的读写方法。
 */
public class LevelAdjustFilter extends AdjustFilterBase {
    @Override
    public float getLevel() {
        return super.getLevel() + 0.08f;
    }

    @Override
    public void setLevel(float level) {
        super.setLevel(level - 0.08f);
    }

    @Override
    public void setStrength(float strength) {
        super.setStrength(strength - 0.16f);
    }

    /**
     * 返回level的百分比值
     */
    public int getPercent() {
        return (int) (getLevel() * 100);
    }

    /**
     * 按百分比设置level
     */
    public void setPercent(int percent) {
        setLevel(percent / 100f);
    }

    /**
     * 按百分比设置strength
     */
    public void setStrengthPercent(int percent) {
        setStrength(percent / 100f);
    }
}
