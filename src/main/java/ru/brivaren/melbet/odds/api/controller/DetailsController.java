package ru.brivaren.melbet.odds.api.controller;

import java.time.Duration;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.odds.api.dto.EventDetailsDto;
import ru.brivaren.melbet.odds.api.exception.EventNotFoundException;
import ru.brivaren.melbet.odds.api.service.EventService;

@RestController
@Validated
@RequestMapping(DetailsController.API_PATH)
@AllArgsConstructor
public class DetailsController {
  public static final String API_PATH = "/details";
  /**
   * All three parameters are required, so Spring rejects a request missing any of them before the
   * service is called.
   */
  public static final String STATUS_PARAM_NAME = "status";
  public static final String SPORT_ID_PARAM_NAME = "sportId";
  public static final String EVENT_ID_PARAM_NAME = "eventId";
  private final EventService eventService;

  /**
   * Детали игрового события.
   * @param status статус событий
   * @param sportId Id спорта
   * @param eventId Id события
   * @return Детали события
   */
  @GetMapping
  public EventDetailsDto getDetails(
      @RequestParam(STATUS_PARAM_NAME)
      String status,
      @RequestParam(SPORT_ID_PARAM_NAME)
      String sportId,
      @RequestParam(EVENT_ID_PARAM_NAME)
      String eventId) {

    // Every step tolerates a null part: no event throws EventNotFoundException, and a null
    // duration or score becomes null. Seconds are whole, so a 90-minute duration gives 5400 and
    // any fraction is dropped. Score is rendered with getScore().
    return eventService.get(status, sportId, eventId)
        .map(e -> EventDetailsDto.builder()
        .id(e.getId())
        .home(e.getHome())
        .away(e.getAway())
        .durationInSeconds(
            Optional.ofNullable(e.getDuration())
                .map(MatchDuration::getDuration)
                .map(Duration::getSeconds).orElse(null)
        )
        .score(Optional.ofNullable(e.getScore()).map(AbstractScore::getScore).orElse(null))
            .odds(e.getOdds())
        .build())
        .orElseThrow(EventNotFoundException::new);
  }
}
