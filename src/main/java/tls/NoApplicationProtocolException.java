package tls;

import java.util.Arrays;

import tech.kwik.agent15.alert.NoApplicationProtocolAlert;

/**
 * None of the offered protocols is supported; sent as a no_application_protocol alert.
 */
public class NoApplicationProtocolException extends NoApplicationProtocolAlert {
    public NoApplicationProtocolException(String[] offered) {
        super(Arrays.asList(offered));
    }
}
