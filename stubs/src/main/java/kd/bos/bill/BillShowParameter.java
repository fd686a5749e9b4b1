// Stand-in for the host platform: the parameters a bill form was opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Show parameters of a bill: the app it was opened from and the bill's id.
 */
public class BillShowParameter extends FormShowParameter {

    private String appId;
    private Object pkId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
