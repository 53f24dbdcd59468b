/*
 * Three consent flags carried by an account's Consent field.
 */
package com.dallero.data.entity.account;

public class ConsentData {

    public boolean FA;
    public boolean GA;
    public boolean DS;
}
