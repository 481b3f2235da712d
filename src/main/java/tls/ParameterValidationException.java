package tls;

import tech.kwik.agent15.alert.IllegalParameterAlert;

/**
 * An invalid transport parameter; sent as an illegal_parameter alert.
 */
public class ParameterValidationException extends IllegalParameterAlert {
    public ParameterValidationException(String message) {
        super(message);
    }
}
