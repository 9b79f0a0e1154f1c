package com.soldevex.loyalty.tools.httprequest.response.lotto;

import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;

/**
 * Game settings for the lotto grid.
 */
public class GetLottoMechanicsResponse extends MessageResponse {
    // Number of lotto buttons the user sees. e.g. 36 -> user sees a 6*6 grid in the lotto game
    public Integer numberOfButtons;
    // Number of numbers the user chooses in the Lotto game. e.g. 6
    public Integer numbersToSelect;
}
