package com.elvaren.android.engine.video.model;

public class EncoderConfig {
    public String outputPath;
    public String outputName;
    public int width;
    public int height;
    public double sampleIntervalUs;
    public int sampleRate;
    public long durationMs;

    public long startTime;  //초기 시간 설정을 위해 생성
    public long elapsedTime;  //녹화 총 시간
    public long presentationTime;  //녹화 시작부터 진행된 시간.
    public int frameCount;  //프레임 카운트

    public EncoderConfig(int sampleRate) {
        this.sampleRate = sampleRate;
        // Microseconds per audio sample, e.g. 44100 Hz gives 22.68. A sampleRate of 0 yields Infinity
        // rather than an exception.
        this.sampleIntervalUs = (1.0 / this.sampleRate) * 1000000;
        this.durationMs = 3000;
        startTime = -1;
        elapsedTime = 0;
        frameCount = 0;
    }
}
