/*
 * Unchecked error that Spring turns into an HTTP 404 reply with reason "Event not found".
 */
package ru.brivaren.melbet.odds.api.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.NOT_FOUND, reason = "Event not found")
public class EventNotFoundException extends RuntimeException {
}
