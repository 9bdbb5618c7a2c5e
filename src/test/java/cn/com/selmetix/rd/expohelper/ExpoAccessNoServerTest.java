package cn.com.selmetix.rd.expohelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cn.com.selmetix.filesync.server.intf.IManage;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

/** No implementation is registered in this JVM: a proxy call comes back as an error result. */
public class ExpoAccessNoServerTest {

	@Test
	public void aCallNobodyServesReturnsAnErrorResult() {
		ExpoAccess.Init("G_client");
		// The proxy reports the unserved call as an unsuccessful result with no value, rather than
		// throwing.
		OpTResult<Boolean> result = ExpoAccess.CreateInstance(IManage.class).isAtuoUpgrade("G_prod");
		assertFalse(result.IsSuccess());
		assertNull(result.getResult());
	}
}
