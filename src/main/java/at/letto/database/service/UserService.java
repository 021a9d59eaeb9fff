package at.letto.database.service;

/** Access to the users; handed to the category service. */
public interface UserService {
}
