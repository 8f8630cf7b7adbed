/*
 * Runs the barcode scanner end to end under Robolectric: showScanner with a handle opens the zxing
 * CaptureActivity over a simulated 1280x960 camera, Media sets what the camera sees, and EngineLog
 * records the scanner's native calls. frame() waits for the scanner to ask for a preview frame,
 * delivers one, then waits until a frame is asked for again or the result handler reaches SUCCESS.
 * One test checks that decoded codes, the beep, a result message and closing reach the engine
 * under the handle; the other checks the Code 39 agreement rule.
 */
package barcode.scan.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.e1c.mobile.BarcodeScannerImpl;
import com.google.zxing.client.android.CaptureActivity;

import engine.EngineLog;
import engine.Host;
import engine.Media;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureBarcodeTest
{
	static CaptureActivity scanner(long handle) throws Exception
	{
		Media.camera(0, false, "1280x960");
		BarcodeScannerImpl.showScanner(handle, "Scan", 0);
		return (CaptureActivity) Media.launch();
	}

	/** The camera gives the scanner a frame of what it sees, once the scanner asks for one, and the frame is decoded. */
	static void frame(CaptureActivity scanner)
	{
		assertTrue(Media.until(() -> scanner.cameraManager.previewHandler != null, 3000));
		Media.frame();
		// Either a fresh preview request or the SUCCESS state means this frame has been processed,
		// whether or not it held a code.
		assertTrue(Media.until(() -> scanner.cameraManager.previewHandler != null
			|| ((ResultHandler) scanner.handler).state == ResultHandler.State.SUCCESS, 3000));
	}

	static List<Object> received()
	{
		return EngineLog.calls("BarcodeScannerImpl.NativeOnBarcodeReceive").stream().map(c -> c.args[1]).collect(Collectors.toList());
	}

	@Test
	public void scannedCodesReachTheEngineAndClosingIsReported() throws Exception
	{
		Host.start();
		CaptureActivity scanner = scanner(21);
		// A plain white scene holds no barcode, so this first frame sends nothing to the engine.
		Media.see("#FFFFFF");
		frame(scanner);
		Media.barcode("QR_CODE", "SKLAD-0001");
		frame(scanner);
		assertEquals(Arrays.asList("SKLAD-0001"), received());
		assertEquals(21L, EngineLog.calls("BarcodeScannerImpl.NativeOnBarcodeReceive").get(0).args[0]);
		// the beep sounded
		assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(shadowOf(scanner.scanFeedback.mediaPlayer).getState()));
		Media.barcode("EAN_13", "4006381333931");
		frame(scanner);
		assertEquals(Arrays.asList("SKLAD-0001", "4006381333931"), received());
		BarcodeScannerImpl.showResultMessage(true, "Saved");
		assertEquals("Saved", scanner.message.getText().toString());
		BarcodeScannerImpl.closeScanner();
		Media.idle(10);
		assertEquals(Arrays.asList(21L), Arrays.asList(EngineLog.calls("BarcodeScannerImpl.NativeOnCloseScanner").get(0).args));
		assertEquals(0, BarcodeScannerImpl.scannerHandle);
	}

	@Test
	public void code39IsTakenOnlyWhenTwoOfTheLastThreeReadsAgree() throws Exception
	{
		Host.start();
		CaptureActivity scanner = scanner(22);
		for (String code : new String[] {"A1", "B2", "C3"})
		{
			Media.barcode("CODE_39", code);
			frame(scanner);
		}
		assertTrue(received().isEmpty());
		// A fourth frame still showing C3 makes the last three reads B2, C3, C3; two agree, so
		// only C3 is sent, while A1 and B2 never reach the engine.
		frame(scanner);
		assertEquals(Arrays.asList("C3"), received());
	}
}
