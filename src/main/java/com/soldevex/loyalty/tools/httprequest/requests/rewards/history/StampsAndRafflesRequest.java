/*
 * Requests one page of stamp and raffle deal history from the account's dealsHistory endpoint. The
 * page position for each kind is sent as its own offset. When computeOffset is true, each offset
 * is the number of History rows of that type already stored through the ORMLite DatabaseHelper;
 * otherwise both offsets are 0. Both counts run synchronously on the constructing thread, before
 * the request is queued.
 */
package com.soldevex.loyalty.tools.httprequest.requests.rewards.history;

import com.android.volley.Response;
import com.j256.ormlite.stmt.QueryBuilder;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;
import com.soldevex.loyalty.tools.httprequest.requests.jsonRequests.JsonObjectRequest;
import com.soldevex.loyalty.tools.httprequest.response.history.StampsAndRaffleHistoryResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

public class StampsAndRafflesRequest extends JsonObjectRequest<StampsAndRaffleHistoryResponse>
{
	public StampsAndRafflesRequest(DatabaseHelper helper, int limit, boolean computeOffset,
	                               Response.Listener<StampsAndRaffleHistoryResponse> listener, Response.ErrorListener error)
	{
		// makeQuery runs inside the super call, so the database reads happen during construction.
		super(Method.GET, "accounts/" + CacheManager.getMobileNumber() + "/dealsHistory",
				makeQuery(limit, helper, computeOffset), StampsAndRaffleHistoryResponse.class, listener, error, "loyalty");
	}

	// Number of locally stored history entries of the given type, or 0 when not computing offsets
	private static int getOffset(History.HistoryType type, DatabaseHelper helper, boolean computeOffset)
	{
		if (computeOffset)
		{
			int amount = 0;
			// Any exception from getDao or the query is printed and leaves amount at 0, so a
			// database failure gives offset 0 instead of failing the constructor.
			try
			{
				QueryBuilder<History, ?> builder = helper.getDao(History.class).queryBuilder();
				// Matches the type column against the enum value passed in, so stamps and raffles
				// are counted separately.
				builder.where().eq("type", type);
				// The count is the size of the full list of loaded rows, so every matching row is
				// read just to count them.
				amount = (int) builder.query().size();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return amount;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Separate offsets let stamps and raffles page independently. For example, with 5 stored stamp
	 * rows, 2 stored raffle rows, limit 10 and computeOffset true, the query carries limit 10,
	 * stampsOffset 5 and raffleOffset 2.
	 */
	private static Query makeQuery(int limit, DatabaseHelper helper, boolean computeOffset)
	{
		return Query.append(Query.append(Query.append(
				Query.requireAuthorization()
				, Query.create("limit", limit))
				, Query.create("stampsOffset", getOffset(History.HistoryType.deal_stamps, helper, computeOffset)))
				, Query.create("raffleOffset", getOffset(History.HistoryType.deal_raffles, helper, computeOffset)));
	}
}
