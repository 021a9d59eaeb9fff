/*
 * Builds a QuestionRepository from the given EntityManager and UserTransaction and forwards id
 * lookups to it, so a missing or failed lookup arrives as an empty Optional.
 */
package at.letto.question.service;

import at.letto.question.repository.QuestionRepository;

import daten.database.Question;

import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionServiceDatabase {

    private QuestionRepository questionRepository;


    public QuestionServiceDatabase(EntityManager em, UserTransaction utx) {
        questionRepository = new QuestionRepository(em,utx);
    }

    public Optional<Question> findQuestionById(int id) {
        return questionRepository.findQuestionById(id);
    }
}
