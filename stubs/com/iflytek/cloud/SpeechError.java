// Stand-in for iFlytek's SpeechError (not served): an error a synthesis ends with.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
