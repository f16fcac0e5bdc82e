// Stand-in for an ad/geo-targeting SDK (a service, not rebuilt): its start callbacks.
package jp.profilepassport.android;

public interface PPSDKManagerListener {
    void onSuccessServiceStart();
    void onFailureServiceStart(int errorCode);
}
