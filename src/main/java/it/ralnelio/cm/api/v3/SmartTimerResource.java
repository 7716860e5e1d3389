/*
 * REST endpoints for timers under /v3/smart_timers. Most handlers first load the timer by path id
 * through TimerService and answer 404 with no body when it is missing. Changes are saved through
 * TimerService, and the saved Timer goes to TimerChannel.broadcast, whose TimerDTO becomes the 202
 * body, so the response and channel listeners see the same state. ConverterService maps between
 * the DTOs and the entities. A metrics counter of timers is raised by the stored count at startup
 * and kept in step by create and delete.
 */
package it.ralnelio.cm.api.v3;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.api.config.PageDecorator;
import it.ralnelio.cm.api.dto.LevelDTO;
import it.ralnelio.cm.api.dto.PurchasableDTO;
import it.ralnelio.cm.api.dto.TimerDTO;
import it.ralnelio.cm.config.CmMetricsContextListener;
import it.ralnelio.cm.data.Preference;
import it.ralnelio.cm.data.Timer;
import it.ralnelio.cm.data.Timer.PrizePoolType;
import it.ralnelio.cm.data.TimerLevel;
import it.ralnelio.cm.data.TimerPurchasable;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.service.ConverterService;
import it.ralnelio.cm.service.TimerService;
import it.ralnelio.cm.stream.TimerChannel;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
@Path("/v3/smart_timers")
public class SmartTimerResource {
    @Autowired
    private ConverterService converterService;
    @Autowired
    private TimerService timerService;

    /**
     * Runs once after injection and raises the counter by the stored timer count, so later inc and
     * dec calls track the total: from 0 with 5 stored timers, it reads 5 before any request.
     */
    @PostConstruct
    public void init() {
        final long count = this.timerService.getCount();
        CmMetricsContextListener.counter("room", "timer", "count")
        .inc(count);
    }

    /**
     * page and size default to 0 and 20 and go unchanged to TimerService.getAll; Page.map converts
     * each Timer to a TimerDTO and PageDecorator wraps the page for the response.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public PageDecorator<TimerDTO> getAll(
            @QueryParam("page") @DefaultValue("0") final int page,
            @QueryParam("size") @DefaultValue("20") final int size) {
        final Page<Timer> result = this.timerService.getAll(page, size);
        return new PageDecorator<>(
                result.map(timer -> this.converterService.toTimerDTO(timer)));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(final TimerDTO t, @Context final UriInfo uriInfo) {
        final Timer toSave = this.converterService.toTimer(t);
        final TimerDTO entity = this.converterService
                .toTimerDTO(this.timerService.create(toSave));
        // Counted only after create returns, so a failing create leaves the counter unchanged.
        CmMetricsContextListener.counter("room", "timer", "count").inc();
        // The id comes from the saved entity, so the Location is built after create: posting to
        // /v3/smart_timers and getting id 7 gives a Location ending in /v3/smart_timers/7.
        final UriBuilder builder = uriInfo.getAbsolutePathBuilder();
        builder.path(Long.toString(entity.getId()));
        return Response.created(builder.build()).entity(entity).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") final long timerId,
            final TimerDTO t) {
        // The path id is checked for existence; the converted request body is saved under it.
        final Timer entity = this.timerService.get(timerId);
        if (entity != null) {
            final Timer toSave = this.converterService.toTimer(t);
            toSave.setId(timerId);
            this.timerService.update(toSave);
            // Playing or pausing after update lets the body's running flag drive the timer's
            // state; the entity returned by play or pause, not the one from update, is broadcast
            // and returned.
            final Timer saved = toSave.isRunning()
                    ? this.timerService.play(timerId)
                            : this.timerService.pause(timerId);
            final TimerDTO dto = TimerChannel.broadcast(saved);
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response delete(@PathParam("id") final long timerId) {
        final Timer entity = this.timerService.get(timerId);
        if (entity != null) {
            // The counter drops only when a timer existed and was deleted; the reply is 202
            // without a body.
            this.timerService.delete(timerId);
            CmMetricsContextListener.counter("room", "timer", "count")
            .dec();
            return Response.noContent().status(Status.ACCEPTED).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @GET
    @Path("enabled")
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean isEnabled() {
        // True exactly when DongleHelper reports a non-null dongle HID.
        return DongleHelper.getDongleHid() != null;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("id") final long timerId) {
        // Plain read: 200 with the DTO or 404, and nothing is broadcast.
        final Timer timer = this.timerService.get(timerId);
        if (timer == null) {
            return Response.noContent().status(Status.NOT_FOUND).build();
        }
        return Response.ok(this.converterService.toTimerDTO(timer)).build();
    }

    @PUT
    @Path("{id}/levels")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLevels(@PathParam("id") final long timerId,
            @QueryParam("btn_ante") @DefaultValue("false") final boolean buttonAnte,
            final List<LevelDTO> levels) {
        Timer entity = this.timerService.get(timerId);
        if (entity != null) {
            // Clearing then adding replaces the whole level list, so levels left out of the body
            // are removed and an empty list leaves the timer with none.
            entity.getLevels().clear();
            for (final LevelDTO l : levels) {
                entity.addLevel(this.converterService.toTimerLevel(l));
            }
            // Always set, so a request without btn_ante resets button ante to false.
            entity.setButtonAnte(buttonAnte);
            entity = this.timerService.update(entity);
            // Built from the entity returned by update, so the levels reflect what was saved; the
            // request's list size only presizes the list.
            final List<LevelDTO> savedLevels = Lists
                    .newArrayListWithExpectedSize(levels.size());
            for (final TimerLevel l : entity.getLevels()) {
                savedLevels.add(this.converterService.toLevelDTO(l));
            }
            // The broadcast's DTO is dropped here because the response body is the level list, not
            // the timer.
            TimerChannel.broadcast(entity);
            return Response.status(Status.ACCEPTED).entity(savedLevels).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/levels/{levelId}/set")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLevel(@PathParam("id") final long timerId,
            @PathParam("levelId") final long levelId) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Only the timer's existence is checked; what a levelId not on this timer does is up
            // to TimerService.setLevel.
            final TimerDTO dto = TimerChannel.broadcast(this.timerService
                    .setLevel(timerId, levelId));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/time")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTime(@PathParam("id") final long timerId,
            final int seconds) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // The body is a bare JSON number that replaces the remaining time as is, e.g. 300
            // stores 300; the timer is neither played nor paused.
            timer.setRemainingTime(seconds);
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/execution")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTime(@PathParam("id") final long timerId,
            final boolean play) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Shares the Java name setTime with the time handler and is chosen by the /execution
            // path; the body is a bare JSON boolean, true plays and false pauses.
            final Timer saved = play ? this.timerService.play(timerId)
                    : this.timerService.pause(timerId);
            final TimerDTO dto = TimerChannel.broadcast(saved);
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/previous_level")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response gotoPreviousLevel(@PathParam("id") final long timerId) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Moving is done by TimerService.gotoPrevious; this handler only checks existence and
            // broadcasts the result.
            final TimerDTO dto = TimerChannel.broadcast(this.timerService
                    .gotoPrevious(timerId));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/next_level")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response gotoNextLevel(@PathParam("id") final long timerId) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Same shape as the previous-level handler, using TimerService.gotoNext.
            final TimerDTO dto = TimerChannel.broadcast(this.timerService
                    .gotoNext(timerId));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/properties")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setProperties(@PathParam("id") final long timerId,
            final List<Preference> preferences) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Preferences are applied in order to the loaded entity and saved once at the end, so
            // a repeated key keeps its last value: totalEntries "40" then "45" saves 45. Keys
            // match case-sensitively, and unknown keys are ignored.
            for (final Preference pref : preferences) {
                switch (pref.getKey()) {
                case "description":
                    timer.setDescription(pref.getValue());
                    break;
                case "eventName":
                    timer.setEventName(pref.getValue());
                    break;
                case "registerUntil":
                    // Integer.parseInt throws NumberFormatException for text such as "12.5", and
                    // then nothing is saved because update runs only after the loop.
                    timer.setRegisterUntil(Integer.parseInt(pref.getValue()));
                    break;
                case "activeEntries":
                    timer.setActiveEntries(Integer.parseInt(pref.getValue()));
                    break;
                case "totalEntries":
                    timer.setTotalEntries(Integer.parseInt(pref.getValue()));
                    break;
                case "reEntry":
                    timer.setReEntry(Integer.parseInt(pref.getValue()));
                    break;
                case "totalChips":
                    timer.setTotalChips(Integer.parseInt(pref.getValue()));
                    break;
                case "average":
                    timer.setAverage(Integer.parseInt(pref.getValue()));
                    break;
                case "prizePool":
                    // BigDecimal accepts text like "1500.50"; malformed text throws
                    // NumberFormatException.
                    timer.setPrizePool(new BigDecimal(pref.getValue()));
                    break;
                case "prizePoolType":
                    // The value must match a PrizePoolType constant name exactly, or valueOf
                    // throws IllegalArgumentException.
                    timer.setPrizePoolType(
                            PrizePoolType.valueOf(pref.getValue()));
                    break;
                case "guaranteedPrizePool":
                    timer.setGuaranteedPrizePool(
                            new BigDecimal(pref.getValue()));
                    break;
                case "buttonAnte":
                    // parseBoolean yields true only for "true" in any case; any other text,
                    // including "1" or "yes", sets false.
                    timer.setButtonAnte(Boolean.parseBoolean(pref.getValue()));
                    break;
                default:
                    break;
                }
            }
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/message")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setMessage(@PathParam("id") final long timerId,
            final String message) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Null or empty text is stored as null, so sending "" clears the message just as the
            // DELETE handler does.
            timer.setMessage(!Strings.isNullOrEmpty(message) ? message : null);
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("{id}/message")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeMessage(@PathParam("id") final long timerId) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            timer.setMessage(null);
            TimerChannel.broadcast(this.timerService.update(timer));
            // Replies 202 without a body, while the broadcast still sends the updated timer.
            return Response.noContent().status(Status.ACCEPTED).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/ticker")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTicker(@PathParam("id") final long timerId,
            final String ticker) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Same normalization as the message: empty text clears the ticker.
            timer.setTicker(!Strings.isNullOrEmpty(ticker) ? ticker : null);
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("{id}/ticker")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTicker(@PathParam("id") final long timerId) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            timer.setTicker(null);
            TimerChannel.broadcast(this.timerService.update(timer));
            return Response.noContent().status(Status.ACCEPTED).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @POST
    @Path("{id}/purchasable")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPurchasable(@PathParam("id") final long timerId,
            final PurchasableDTO purchasable) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // The converter gets the timer as well as the DTO to tie the new purchasable to it;
            // the item joins the timer's collection and is persisted by update.
            timer.getPurchasables().add(this.converterService
                    .toTimerPurchasable(timer, purchasable));
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @PUT
    @Path("{id}/purchasable/{purchasableId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setPurchasable(@PathParam("id") final long timerId,
            @PathParam("purchasableId") final long purchasableId,
            final PurchasableDTO purchasable) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            // Only the count of the first purchasable with this id changes; if none matches, the
            // timer is still saved and broadcast and the reply is 202.
            for (final TimerPurchasable a : timer.getPurchasables()) {
                if (a.getId().longValue() == purchasableId) {
                    a.setNum(purchasable.getCount());
                    break;
                }
            }
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("{id}/purchasable/{purchasableId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removePurchasable(@PathParam("id") final long timerId,
            @PathParam("purchasableId") final long purchasableId) {
        final Timer timer = this.timerService.get(timerId);
        if (timer != null) {
            for (final TimerPurchasable a : timer.getPurchasables()) {
                if (a.getId().longValue() == purchasableId) {
                    // The break right after removal ends the for-each; continuing over a
                    // collection changed this way typically throws
                    // ConcurrentModificationException. A missing id still gives 202.
                    timer.getPurchasables().remove(a);
                    break;
                }
            }
            final TimerDTO dto = TimerChannel
                    .broadcast(this.timerService.update(timer));
            return Response.status(Status.ACCEPTED).entity(dto).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }
}
