/*
 * Saves recently used billers from a reply. Each message entry's billerName is looked up among the
 * stored Biller rows, and the first match is serialised to JSON with Gson and saved as a PAY_BILLS
 * RecentBiller with the entry's other details, remarks and creation date. Entries whose name
 * matches no stored biller are skipped.
 */
package com.soldevex.loyalty.tools.httprequest.response.Biller7Pay;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.RecentBiller;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecentBillerResponse implements Serializable {

    public String errorCode;
    public ArrayList<RecentBillerReponseElement> message;

    public void createOrUpdate(DatabaseHelper helper){

        // A null message list saves nothing.
        if(message != null){

            for(RecentBillerReponseElement e : message){

                e.createOrdUpdate(helper);
            }

        }

    }

    public class RecentBillerReponseElement {

        public String dateCreated;
        public String remarks;
        public String otherDetails;
        public String billerName;


        public void createOrdUpdate(DatabaseHelper helper){

            try{

                Dao<Biller,String> c = helper.getDao(Biller.class);
                QueryBuilder qb = c.queryBuilder();
                Where where = qb.where();

                where.eq("name",billerName);
                List<Biller> l = qb.query();
                // When several billers share the name, only the first query result is used.
                if(l.size() > 0){

                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(l.get(0));
                    RecentBiller.createOrUpdate(helper.getRecentBillerDao(),billerName,jsonStr,RecentBiller.BillerType.PAY_BILLS,otherDetails,remarks,dateCreated);


                }

            }catch (SQLException sq){

                // Each entry catches its own SQL error, so later entries are still processed.
                sq.printStackTrace();

            }


        }



    }


}
