/*
 * Serves GET /overview with required status and sportId query parameters. It streams the matching
 * events from EventService, maps each through toEventOverViewDto to a DTO with id, teams,
 * whole-second duration and rendered score, and wraps the list in OverViewResponse. Unlike the
 * details endpoint, odds are not copied, and no match gives an empty list rather than an error.
 */
package ru.brivaren.melbet.odds.api.controller;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.odds.api.domain.SportEvent;
import ru.brivaren.melbet.odds.api.dto.EventOverViewDto;
import ru.brivaren.melbet.odds.api.dto.OverViewResponse;
import ru.brivaren.melbet.odds.api.service.EventService;

@RestController
@Validated
@RequestMapping(OverViewController.API_PATH)
@AllArgsConstructor
public class OverViewController {
  public static final String API_PATH = "/overview";
  public static final String STATUS_PARAM_NAME = "status";
  public static final String SPORT_ID_PARAM_NAME = "sportId";
  /**
   * Set once by the Lombok all-args constructor and only read by the handler.
   */
  private final EventService eventService;

  /**
   * Список игровых событий.
   * @param status статус событий
   * @param sportId Id спорта
   * @return Список событий
   */
  @GetMapping
  public OverViewResponse getOverView(
        @RequestParam(STATUS_PARAM_NAME)
        String status,
      @RequestParam(SPORT_ID_PARAM_NAME)
        String sportId) {
    // Collected eagerly, so the response holds a finished list in the order the service's stream
    // yields events.
    List<EventOverViewDto> events = eventService.getEventsByStatusAndSportId(status, sportId)
          .map(OverViewController::toEventOverViewDto)
          .collect(Collectors.toList());
    return new OverViewResponse(events);
  }

  /**
   * A null duration or score becomes null. The duration is cut to whole seconds, so 90 minutes
   * gives 5400. The score is taken with getScore().
   */
  private static EventOverViewDto toEventOverViewDto(SportEvent sportEvent) {
      return EventOverViewDto.builder()
              .id(sportEvent.getId())
              .home(sportEvent.getHome())
              .away(sportEvent.getAway())
              .durationInSeconds(
                  Optional.ofNullable(sportEvent.getDuration())
                      .map(MatchDuration::getDuration)
                      .map(Duration::getSeconds).orElse(null)
              )
              .score(
                  Optional.ofNullable(sportEvent.getScore())
                      .map(AbstractScore::getScore).orElse(null)
              )
              .build();
  }
}
