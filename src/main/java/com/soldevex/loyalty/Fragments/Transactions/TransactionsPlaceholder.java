/*
 * Declares an empty final class with no members of its own.
 */
package com.soldevex.loyalty.Fragments.Transactions;

public final class TransactionsPlaceholder {
}
