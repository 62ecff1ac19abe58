// Stand-in for the anjlab in-app billing processor (a billing service, not rebuilt here): the
// details of a completed purchase (none completes here).
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
