/*
 * Maps a questionnaire reply: a list of id and question pairs, plus whether the user has already
 * set questions.
 */
package com.soldevex.loyalty.tools.requests.response;

import java.util.ArrayList;

public class GetQuestionaireResponse extends MessageResponse {
    public QuestionaireResponse data;

    public class QuestionaireResponse {
        public ArrayList<Questions> questions;
        public Boolean userHasSetQuestions;
    }

    public class Questions {
        public int id;
        public String question;
    }
}
