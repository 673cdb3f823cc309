/*
 * Feeds AWS SDK clients with session credentials from the Activation singleton, reactivating first
 * when the token is near expiry. It returns null while no activation exists.
 */
package com.galdelia.aws;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;

public class CustomCredentialProvider implements AWSCredentialsProvider {
    @Override
    public AWSCredentials getCredentials() {
        Activation activation = Activation.getInstance();
        if(activation != null){
            // Credentials are built after refresh, so they reflect any new activation; if refresh
            // fails, the failure is only logged and the existing values are returned.
            refresh();
            return new BasicSessionCredentials(activation.aws_access_key_id, activation.aws_secret_access_key, activation.aws_session_token);
        }
        return null;
    }

    @Override
    public void refresh() {
        Activation activation = Activation.getInstance();
        if(activation != null){
            // Instances created by initialize have no tokens and are never reactivated here.
            if(activation.requestToken != null && activation.secretToken != null && activation.isExpired()){
                try {
                    activation.activate();
                }
                catch(Exception ex){
                    Log.d(CustomCredentialProvider.class.getName(), "Activation refresh error", ex);
                }
            }
        }
    }
}
