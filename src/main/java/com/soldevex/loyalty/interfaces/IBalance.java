/*
 * Balance.BaseType tells which kind of value the amount counts, and getName labels it.
 */
package com.soldevex.loyalty.interfaces;

import com.soldevex.loyalty.Models.balances.Balance;

import java.math.BigDecimal;

/** An amount of one kind of value (points, e-stamps, pesos and so on). */
public interface IBalance {

    BigDecimal getAmount();

    Balance.BaseType getBaseType();

    String getName();
}
