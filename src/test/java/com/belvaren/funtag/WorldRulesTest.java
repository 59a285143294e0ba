package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belvaren.funtag.AnimatedObject.AnimatedObject;
import com.belvaren.funtag.AnimatedObject.Frame;
import com.belvaren.funtag.stubs.Device;
import com.belvaren.funtag.stubs.GL10Stub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The rules the match's world rests on: the terrain's samplers, the sheep's sides, the flies'
 * depth pass.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldRulesTest {

	private final Device device = new Device();

	@Before
	public void setUp() throws Exception {
		device.start(null);
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/** A GL10 that answers as the renderer stand-in and notes each call with its first argument. */
	private static GL10 recording(List<String> calls) {
		GL10 stub = GL10Stub.create();
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					// Notes the method name with only its first argument, so enabling the vertex
					// array logs glEnableClientState followed by the int of GL_VERTEX_ARRAY; calls
					// with no arguments log just the name.
					calls.add(method.getName() + (args != null ? " " + args[0] : ""));
					return method.invoke(stub, args);
				});
	}

	@Test
	public void samplersMeetTheGridAndWrapBelowZero() {
		float[][] data = new float[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				// Every cell gets a distinct value: data[2][1] is 2*2 + 3*1 = 7.
				data[i][j] = i * i + 3 * j;
			}
		}
		GridMap grid = new GridMap(4, 4, 10, 10, true, data);
		// With 10-unit cells, (20, 10) falls exactly on the grid point at indices 2 and 1, so the
		// sampler must return 7 there.
		assertEquals(data[2][1], grid.getValueC(20, 10), 1e-4);
		// 35 and -5 are 40 apart, which is 4 cells times 10, so with wrapping on both points must
		// sample the same place; the Q sampler is held to the same rule.
		assertEquals(grid.getValueL(35, 5), grid.getValueL(-5, 5), 1e-4);
		assertEquals(grid.getValueQ(35, 5), grid.getValueQ(-5, 5), 1e-4);
	}

	@Test
	public void sidesAreChosenAcrossTheSeamAndUnreadableOnesFail() {
		GL10 gl = GL10Stub.create();
		AnimatedObject walk = new AnimatedObject(gl, 0, "game/sheep_walk.png", "sheep_walk.tf", 50, 1);
		walk.setFrame(0);
		Frame first = walk.getFrame();
		// 355 degrees: the side at 0 is 5 degrees away, the one at 315 forty
		walk.setAngle(6.2f);
		// The turn must keep the very same Frame object that was chosen before it.
		assertSame(first, walk.getFrame());

		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new AnimatedObject(gl, 0, "game/sheep_walk.png", "none.tf", 50, 1));
		// A frame file that cannot be read must surface as a RuntimeException whose cause is the
		// IOException.
		assertTrue(e.getCause() instanceof IOException);
	}

	@Test
	public void fliesDrawBothPassesFromTheVertexArray() {
		List<String> calls = new ArrayList<String>();
		GL10 gl = recording(calls);
		// One fly on a flat 2x2 grid, drawn once with the recording GL.
		new FlyManager(gl, new GridMap(2, 2, 50, 50, true, new float[2][2]), 1, 100, 100).draw(gl, 0, 0);
		boolean on = false;
		int draws = 0;
		for (String call : calls) {
			// on tracks whether the vertex array is enabled at each point in the call list.
			if (call.equals("glEnableClientState " + GL10.GL_VERTEX_ARRAY)) on = true;
			if (call.equals("glDisableClientState " + GL10.GL_VERTEX_ARRAY)) on = false;
			if (call.startsWith("glDrawElements")) {
				assertTrue(on);
				draws++;
			}
		}
		// Both passes must issue exactly one glDrawElements each, and each must come while the
		// vertex array is enabled.
		assertEquals(2, draws);
	}
}
