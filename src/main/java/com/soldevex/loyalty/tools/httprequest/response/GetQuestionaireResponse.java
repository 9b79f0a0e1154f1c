/*
 * Holds whether the user has set questions, along with the list of questions, each with its text
 * and numeric id.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import java.util.ArrayList;

public class GetQuestionaireResponse extends MessageResponse {

    public QuestionaireResponse data;

    public class QuestionaireResponse {
        public Boolean userHasSetQuestions;
        public ArrayList<Questions> questions;
    }

    public class Questions {
        public String question;
        public int id;
    }
}
