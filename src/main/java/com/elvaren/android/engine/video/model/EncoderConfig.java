package com.elvaren.android.engine.video.model;

public class EncoderConfig {
    public String outputPath;
    public String outputName;
    public int width;
    public int height;
    public double frameIntervalUs;
    public int frameRate;
    public long durationMs;

    public long startTime;  //초기 시간 설정을 위해 생성
    public long elapsedTime;  //녹화 총 시간
    public long presentationTime;  //녹화 시작부터 진행된 시간.
    public int frameCount;  //프레임 카운트

    public EncoderConfig(int videoFrameRate) {
        this.frameRate = videoFrameRate;
        // Microseconds per frame, e.g. 30 fps gives 33333.3. A frameRate of 0 yields Infinity
        // rather than an exception.
        this.frameIntervalUs = (1.0 / this.frameRate) * 1000000;
        this.durationMs = 3000;
        startTime = -1;
        elapsedTime = 0;
        frameCount = 0;
    }
}
