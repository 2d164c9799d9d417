// Stand-in for iFlytek's InitListener (not served): told when the synthesizer is ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
