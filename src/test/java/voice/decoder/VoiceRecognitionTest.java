package voice.decoder;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voice.RoundTripExample;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {

    @Test
    public void hearsTheTextThatWasPlayed() throws Exception {
        assertEquals(List.of("start", "0 c0ffee42"), RoundTripExample.roundTrip("c0ffee42"));
    }

    @Test
    public void tooFewTonesEndWithTheAnalysersErrorCode() throws Exception {
        assertEquals(List.of("start", "100 "), RoundTripExample.roundTrip("1234"));
    }
}
