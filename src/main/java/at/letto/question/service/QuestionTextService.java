/*
 * Keeps the text history of questions. saveHistory adds a row only when the text is not yet stored
 * for that question. save copies a DTO onto a loaded or fresh entity with ModelMapper and passes
 * it to the repository. loadHistory returns DTOs, newest first.
 */
package at.letto.question.service;

import at.letto.question.dto.QuestionTextHistoryDTO;
import at.letto.question.repository.QuestionTextRepository;

import daten.database.QuestionTextHistory;

import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.modelmapper.ModelMapper;

public class QuestionTextService {

    QuestionTextRepository questionTextRepository;
    private ModelMapper modelMapper;

    public QuestionTextService(EntityManager em, UserTransaction utx) {
        this.questionTextRepository = new QuestionTextRepository(em,utx);
        modelMapper = new ModelMapper();
    }

    public void save(QuestionTextHistoryDTO questionTextHistoryDTO) {
        // For a DTO with id 5, stored row 5 is loaded and overwritten; if that row is not found,
        // or the id is 0, a fresh entity is filled instead.
        QuestionTextHistory obj = (questionTextHistoryDTO.getId() > 0) ? questionTextRepository.findById(questionTextHistoryDTO.getId()).orElse(new QuestionTextHistory()) : new QuestionTextHistory();
        modelMapper.map(questionTextHistoryDTO, obj);
        questionTextRepository.save(obj);
    }

    public void saveHistory(long idQuestion, String text) {
        // The check uses LIKE on the given text, so saving an identical text again for the same
        // question adds no new row.
        if (!questionTextRepository.containsText(idQuestion,text)) {
            QuestionTextHistoryDTO historyDTO = new QuestionTextHistoryDTO();
            historyDTO.setIdQuestion(idQuestion);
            historyDTO.setText(text);
            save(historyDTO);
        }
    }

    public List<QuestionTextHistoryDTO> loadHistory(long idQuestion){
        return questionTextRepository.findTextHistory(idQuestion);
    }

}
