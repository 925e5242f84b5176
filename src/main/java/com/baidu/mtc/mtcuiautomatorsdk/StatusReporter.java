/*
 * Sends one key/value string pair as an instrumentation status with the given code through the
 * automation support object; the helper uses 200 for normal messages and 500 for exceptions.
 */
package com.baidu.mtc.mtcuiautomatorsdk;

import android.app.Instrumentation;
import android.os.Bundle;
import android.support.test.uiautomator.IAutomationSupport;

class StatusReporter {

    private IAutomationSupport automationSupport;
    private Instrumentation instrumentation;

    StatusReporter(Instrumentation instrumentation, IAutomationSupport automationSupport) {
        this.instrumentation = instrumentation;
        this.automationSupport = automationSupport;
    }

    void reportStatus(String key, String value, int status) {
        Bundle result = new Bundle();
        result.putString(key, value);
        this.automationSupport.sendStatus(status, result);
    }
}
