/*
 * Tests a round trip between the server and client sides of the Expo helpers inside one JVM. Test
 * implementations of IAuth and IProduct, plus small test-only interfaces, are registered once with
 * ExpoRegistor. Each test then calls them through proxies from ExpoAccess.CreateInstance and
 * checks the OpTResult it gets back. The implementations are built so that each argument and field
 * they return can be traced. This lets the tests see that values, list element types, exceptions,
 * routing IDs and missing arguments all come through the bus.
 */
package cn.com.selmetix.rd.expohelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.server.intf.IAuth;
import cn.com.selmetix.filesync.server.intf.IProduct;
import cn.com.selmetix.filesync.server.intf.model.FtpUserProductInfo;
import cn.com.selmetix.filesync.server.intf.model.GfsInstance;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfoLog;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.filesync.server.intf.model.UserFigures;
import cn.com.selmetix.filesync.server.intf.model.UserInfo;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

/**
 * Server interfaces implemented here, registered with ExpoRegistor and called through
 * ExpoAccess proxies over the in-process stand-in bus.
 */
public class ExpoAccessTest {

	public static class GAuth implements IAuth {
		public OpTResult<String> login(String productname, String username, String password, boolean flag) {
			// Echoes all four arguments in order, so the test can see that each one arrived. For
			// example, ("G_prod", "g_user", "pw", true) gives "G_session:G_prod:g_user:pw:true".
			return new OpTResult<String>("G_session:" + productname + ":" + username + ":" + password + ":" + flag);
		}

		public OpTResult<Boolean> quit(String sessionId) {
			// Throws on every call. anImplementationThatThrowsGivesAnErrorResult uses this to
			// check that a server-side exception comes back to the caller as a failed result.
			throw new IllegalStateException("G quit fails");
		}

		public OpTResult<UserInfo> getUserInfo(String sessionId) {
			OpTResult<UserInfo> result = new OpTResult<UserInfo>();
			// A null id, which is what IGOldAuth's call delivers, gives an error. So does any id
			// without the "G_session:" prefix. The tests compare the error text exactly, for
			// example "unknown session: G_other".
			if (sessionId == null || !sessionId.startsWith("G_session:")) {
				result.setErrorInfo("unknown session: " + sessionId);
			} else {
				result.setResult(new UserInfo());
			}
			return result;
		}

		public OpTResult<Boolean> refreshSession(String sessionId) {
			return new OpTResult<Boolean>(true);
		}

		public OpTResult<String> loginInfo(String sessionId, UserFigures figures) {
			// Dereferences figures, so a null argument throws here; no test calls this method.
			return new OpTResult<String>(figures.getUsername());
		}
	}

	public static class GProduct implements IProduct {
		public OpTResult<List<ProductField>> getProductTableStruct(String productName, String tableName) {
			ProductField id = new ProductField("OBJECT_ID", "STRING", 38, 0, 0);
			id.setNull(false);
			// The name and desc of this field carry the call's two arguments, so the test can see
			// both arrived. Its null flag is left as the constructor sets it, and
			// listResultsComeBackAsTheirElementType expects that to be true.
			ProductField name = new ProductField(tableName + "_NAME", "STRING", 100, 0, 0);
			name.setNvarchar(true);
			name.setDesc(productName);
			return new OpTResult<List<ProductField>>(Arrays.asList(id, name));
		}

		public OpTResult<ArrayList<ProductInfo>> getUserProductSummary(String userName) {
			// This method and the ones after it return null, and no test here calls them.
			return null;
		}

		public OpTResult<ProductFileInfo> getNextFileInfo(String sessionId) {
			return null;
		}

		public OpTResult<ProductFileInfo> isFileValidate(String fileName, long productID) {
			return null;
		}

		public OpTResult<Boolean> isProductValidate(String productName, String tableName) {
			return null;
		}

		public OpTResult<Boolean> confirmProcess(String processDate, String outTime, int fileId) {
			return null;
		}

		public OpTResult<List<ProductFileInfoLog>> getDelFileList(long productId) {
			return null;
		}

		public OpTResult<List<GfsInstance>> getGfsInstanceList() {
			return null;
		}

		public OpTResult<List<FtpUserProductInfo>> getUserProductInfo(String userName) {
			return null;
		}
	}

	/** Two services that differ only in AppClassID. */
	@ExpoInterfaceAttribute(AppClassID = 9001, CommandID = 1)
	public interface IGFirst {
		/**
		 * name() has CommandID 1 and InsideRouterID 1 here and in IGSecond. Only AppClassID (9001
		 * or 9002) tells the two calls apart.
		 */
		@ExpoMethodAttribute(InsideRouterID = 1)
		OpTResult<String> name();

		@ExpoMethodAttribute(InsideRouterID = 2)
		OpTResult<String> firstFieldName(List<ProductField> fields);
	}

	@ExpoInterfaceAttribute(AppClassID = 9002, CommandID = 1)
	public interface IGSecond {
		@ExpoMethodAttribute(InsideRouterID = 1)
		OpTResult<String> name();
	}

	public static class GFirst implements IGFirst {
		public OpTResult<String> name() {
			return new OpTResult<String>("G_first");
		}

		public OpTResult<String> firstFieldName(List<ProductField> fields) {
			// The list element is read as a ProductField. If it arrived as any other type, the
			// cast would fail with a ClassCastException and no "G_CODE" would come back.
			return new OpTResult<String>(fields.get(0).getFieldName());
		}
	}

	public static class GSecond implements IGSecond {
		public OpTResult<String> name() {
			return new OpTResult<String>("G_second");
		}
	}

	/** An older caller's view of IAuth: getUserInfo without its argument. */
	@ExpoInterfaceAttribute(AppClassID = 1707, CommandID = 9500)
	public interface IGOldAuth {
		/**
		 * IGOldAuth is never registered itself. missingTrailingArgumentsArriveAsNull expects calls
		 * with these IDs to reach GAuth.getUserInfo, which is registered under IAuth.
		 */
		@ExpoMethodAttribute(InsideRouterID = 3)
		OpTResult<UserInfo> getUserInfo();
	}

	/**
	 * Runs once for the whole class, so every test shares these four registrations and the client
	 * set up at the end.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		ExpoRegistor.Init("G_server");
		ExpoRegistor.Add(IAuth.class, GAuth.class);
		ExpoRegistor.Add(IProduct.class, GProduct.class);
		ExpoRegistor.Add(IGFirst.class, GFirst.class);
		ExpoRegistor.Add(IGSecond.class, GSecond.class);
		ExpoAccess.Init("G_client");
	}

	@Test
	public void proxyCallsReachTheRegisteredImplementation() {
		IAuth auth = ExpoAccess.CreateInstance(IAuth.class);
		OpTResult<String> login = auth.login("G_prod", "g_user", "pw", true);
		assertTrue(login.getErrorInfo(), login.IsSuccess());
		assertEquals("G_session:G_prod:g_user:pw:true", login.getResult());

		OpTResult<UserInfo> user = auth.getUserInfo(login.getResult());
		assertTrue(user.getErrorInfo(), user.IsSuccess());
		// Checks that the result came back as a UserInfo and not as some generic parsed value.
		assertTrue(user.getResult() instanceof UserInfo);

		OpTResult<UserInfo> unknown = auth.getUserInfo("G_other");
		assertFalse(unknown.IsSuccess());
		assertEquals("unknown session: G_other", unknown.getErrorInfo());
	}

	@Test
	public void listResultsComeBackAsTheirElementType() {
		OpTResult<List<ProductField>> struct = ExpoAccess.CreateInstance(IProduct.class).getProductTableStruct("G_PROD", "G_TABLE");
		assertTrue(struct.getErrorInfo(), struct.IsSuccess());
		List<ProductField> fields = struct.getResult();
		assertEquals(2, fields.size());
		// The generic type is erased, so this assignment throws a ClassCastException if the
		// elements came back as anything other than ProductField.
		ProductField id = fields.get(0);
		assertEquals("OBJECT_ID", id.getFieldName());
		assertEquals(38, id.getColumnSize());
		assertFalse(id.getIsNull());
		ProductField name = fields.get(1);
		assertEquals("G_TABLE_NAME", name.getFieldName());
		assertEquals("G_PROD", name.getDesc());
		assertTrue(name.getIsNvarchar());
		// Only the id field had setNull(false), so this checks that the other field's default came
		// through unchanged.
		assertTrue(name.getIsNull());
	}

	@Test
	public void listArgumentsArriveAsTheirElementType() {
		OpTResult<String> first = ExpoAccess.CreateInstance(IGFirst.class)
				.firstFieldName(Arrays.asList(new ProductField("G_CODE", "STRING", 20, 0, 0)));
		assertTrue(first.getErrorInfo(), first.IsSuccess());
		assertEquals("G_CODE", first.getResult());
	}

	@Test
	public void anImplementationThatThrowsGivesAnErrorResult() {
		long start = System.currentTimeMillis();
		OpTResult<Boolean> quit = ExpoAccess.CreateInstance(IAuth.class).quit("G_session:x");
		assertFalse(quit.IsSuccess());
		// Checks that the failure is returned within 10 seconds, not only that the call fails in
		// the end.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void servicesWithTheSameCommandIdKeepTheirOwnImplementation() {
		assertEquals("G_first", ExpoAccess.CreateInstance(IGFirst.class).name().getResult());
		assertEquals("G_second", ExpoAccess.CreateInstance(IGSecond.class).name().getResult());
	}

	@Test
	public void missingTrailingArgumentsArriveAsNull() {
		OpTResult<UserInfo> user = ExpoAccess.CreateInstance(IGOldAuth.class).getUserInfo();
		// The proxy call has no arguments, while GAuth.getUserInfo takes one. The error text shows
		// that it received null.
		assertEquals("unknown session: null", user.getErrorInfo());
	}
}
