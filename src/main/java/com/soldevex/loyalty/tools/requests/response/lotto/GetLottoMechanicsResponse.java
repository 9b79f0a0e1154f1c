/*
 * Carries two counts from a lotto mechanics reply, alongside the base message fields.
 */
package com.soldevex.loyalty.tools.requests.response.lotto;

import com.soldevex.loyalty.tools.requests.response.MessageResponse;

public class GetLottoMechanicsResponse extends MessageResponse {
    public Integer numberOfButtons;
    public Integer numbersToSelect;
}
