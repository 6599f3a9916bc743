// Stand-in for Google Play in-app billing (IabResult of the IabHelper billing helper): not the real
// library. Only the members the app calls are here.
package billing;

/**
 * Outcome of a billing operation: a response code (IabHelper.BILLING_RESPONSE_RESULT_OK is success)
 * and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
