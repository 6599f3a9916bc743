package drabevio.activity;

import android.os.Bundle;

import drabevio.App;
import drabevio.utils.AdsLogin;

import com.dratevan.liximail.activity.setup.AccountSetupBasics;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The login screen: the setup of AccountSetupBasics, the address reported by the OAuth sign-ins
 * (onEmailTokenReady) and an interstitial loaded on start and shown when the setup finishes.
 */
public class ActivityLoginScreen extends AccountSetupBasics implements AdsLogin.InterstitialAdvertiser {

    private InterstitialAd mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.IS_LOGIN_ADS_ENABLED) {
            AdsLogin.loadInsterstitial(this, App.getPref(this), false);
        }
    }

    /**
     * The OAuth sign-in stored the token of this address: set it up with XOAUTH2.
     */
    public void onEmailTokenReady(String email) {
        onOauthSucess(email);
    }

    public void onManualSetup(String email) {
        openManualSetup(email);
    }

    @Override
    public void finishAutoSetup(String email) {
        if (App.IS_LOGIN_ADS_ENABLED) {
            showInterstitial();
        }
        super.finishAutoSetup(email);
    }

    @Override
    public InterstitialAd getInterstitial() {
        return mInterstitial;
    }

    @Override
    public void setInterstitial(InterstitialAd interstitial) {
        mInterstitial = interstitial;
    }

    @Override
    public void showInterstitial() {
        AdsLogin.showInterstitial(mInterstitial);
    }
}
