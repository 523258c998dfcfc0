package com.teltetec.smartman;

import static org.junit.Assert.assertEquals;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.teltetec.aswear.AVP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SManUploadTest extends SManTestBase {

	@Test
	public void uploadsUnsyncedRowsAndMarksThem() throws Exception {
		// the upload thread's first rounds come every 5 s until it sees a login; a thread of an
		// earlier test in this JVM may have cleared that already
		Field first = SManDatabase.class.getDeclaredField("firstTime");
		first.setAccessible(true);
		first.set(null, true);
		start();
		bind();
		SManDatabase.put(record(at(-1, 9, 0), 240));

		await(() -> stored("SYNC").contains("1"));
		ACMsg req = new ACMsg();
		req.setName("SmanMonitorDataDownload");
		req.put("UserID", user.UserID);
		req.put("BeginTime", at(-1, 0, 0));
		req.put("EndTime", at(0, 0, 0));
		List<ACObject> rows = AVP.sendMsg(AVP.smartmanService, req).get("Datas");
		assertEquals(1, rows.size());
		assertEquals(240L, rows.get(0).getLong("HardTime"));
		assertEquals(man.deviceId(), rows.get(0).getString("DeviceID"));
	}
}
