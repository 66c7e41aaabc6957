/*
 * Process-wide singleton holding one boolean flag, true by default, that callers set and read.
 */
package com.cylanex.sdk.core.util;

public class PayControlUtils {

    private static final String TGA = PayControlUtils.class.getSimpleName();

    private static PayControlUtils payControlUtils;

    private boolean payControlResult=true;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still share
     * one instance.
     */
    public static PayControlUtils getInstance(){
        synchronized (PayControlUtils.class){
            if(payControlUtils==null){
                payControlUtils=new PayControlUtils();
            }
        }
        return payControlUtils;
    }

    public boolean checkCanShow(){
        return payControlResult;
    }

    public void setCanShow(boolean if_fracture){
        this.payControlResult=if_fracture;
    }

}
