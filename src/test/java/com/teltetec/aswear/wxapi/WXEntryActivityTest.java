/*
 * Checks that WXEntryActivity passes incoming WeChat SDK requests and responses to the handler
 * given to setHandlers. A request bundled into the creating intent must reach onReq and finish the
 * activity. A response bundled into a later intent must reach onResp with its transaction and
 * error code intact.
 */
package com.teltetec.aswear.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void requestAndResponseGoToTheHandlerSetOnIt() {
        // Items are collected in arrival order, so index 0 is the request and index 1 the
        // response.
        final List<Object> got = new ArrayList<>();
        WXEntryActivity.setHandlers(WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "wx-test"),
                new IWXAPIEventHandler() {
                    @Override
                    public void onReq(BaseReq req) {
                        got.add(req);
                    }

                    @Override
                    public void onResp(BaseResp resp) {
                        got.add(resp);
                    }
                });

        BaseReq req = new BaseReq();
        req.type = 4;
        req.transaction = "show-1";
        Bundle b = new Bundle();
        // toBundle writes the request into the Bundle, which becomes the intent's extras.
        req.toBundle(b);
        // Only create() is run, so the request must be handled during creation.
        ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(b)).create();
        assertEquals(1, got.size());
        assertEquals("show-1", ((BaseReq) got.get(0)).transaction);
        assertTrue(c.get().isFinishing());

        BaseResp resp = new BaseResp();
        resp.type = 2;
        resp.errCode = BaseResp.ERR_USER_CANCEL;
        resp.transaction = "share-2";
        b = new Bundle();
        resp.toBundle(b);
        // newIntent delivers the second intent to the same activity, so the response goes through
        // the same handler.
        c.newIntent(new Intent().putExtras(b));
        assertEquals(2, got.size());
        BaseResp r = (BaseResp) got.get(1);
        assertEquals("share-2", r.transaction);
        assertEquals(BaseResp.ERR_USER_CANCEL, r.errCode);
    }
}
