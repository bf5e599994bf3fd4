package com.fenvara.live360.gpuimage.adjust;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Beauty-like adjustment: level blends each pixel toward a smoothed and brightened colour, and
 * strength mixes that result with the original. Both are clamped to 0..1 in the shader.
 */
public class AdjustFilterBase extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp float level;\n"
            + "uniform lowp float strength;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    mediump vec2 d = vec2(0.002, 0.002);\n"
            + "    lowp vec3 blurred = (color.rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate + d).rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate - d).rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate + vec2(d.x, -d.y)).rgb\n"
            + "            + texture2D(inputImageTexture, textureCoordinate + vec2(-d.x, d.y)).rgb) / 5.0;\n"
            + "    lowp vec3 adjusted = mix(color.rgb, sqrt(blurred), clamp(level, 0.0, 1.0));\n"
            + "    gl_FragColor = vec4(mix(color.rgb, adjusted, clamp(strength, 0.0, 1.0)), color.a);\n"
            + "}\n";

    // 0.42 and 0.34 read back as 50% through LevelAdjustFilter's offsets.
    private float level = 0.42f;
    private float strength = 0.34f;
    private int levelLocation;
    private int strengthLocation;

    public AdjustFilterBase() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        levelLocation = GLES20.glGetUniformLocation(getProgram(), "level");
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // setFloat, not the setters: subclasses shift the values they are given.
        setFloat(levelLocation, level);
        setFloat(strengthLocation, strength);
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
        if (isInitialized()) {
            setFloat(levelLocation, level);
        }
    }

    public void setStrength(float strength) {
        this.strength = strength;
        if (isInitialized()) {
            setFloat(strengthLocation, strength);
        }
    }
}
