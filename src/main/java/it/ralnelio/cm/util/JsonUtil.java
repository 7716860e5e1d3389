/*
 * Builds Jackson JSON response trees from entity and transfer objects. Most put methods add one
 * named child ("table", "seat", "player", "day", "registration", "purchase", "performance") to a
 * caller-supplied ObjectNode and do nothing when given null, while the new methods return a
 * detached node, or null. Composite writers reuse the small ones and also place "day" and "player"
 * as siblings under the same parent. For registrations and purchases, amount, fee and points come
 * from the record when set and otherwise from its linked Purchasable. read and write wrap an
 * ObjectMapper, logging failures and returning null.
 */
package it.ralnelio.cm.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Bounty;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Jackpot;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.RegistrationJackpot;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.TableData;
import it.ralnelio.cm.to.DayMapTO;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.PlayerTO;
import it.ralnelio.cm.to.RegistrationTO;
import it.ralnelio.cm.to.SeatDataTO;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonUtil {

/**
 * Used only by read and write to log JSON failures.
 */
private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	/**
	 * A null result is written as false, so the "result" field is always present.
	 */
	public static void putResultNode(ObjectNode parent, Boolean result) {
		parent.put("result", (result != null ? result.booleanValue() : false));
	}
	
	public static void putTableNode(ObjectNode parent, TableData tableData) {
		if (tableData != null) {
			// putObject replaces any existing child of the same name, so calling this twice on one
			// parent keeps only the last table.
			ObjectNode node = parent.putObject("table");
			node.put("num", tableData.getNum());
			node.put("seats", tableData.getSize());
			node.put("seated", tableData.getSeatedCount());
			node.put("points", tableData.getTotalChips());
		}
	}

	public static void putSeatNode(ObjectNode parent, String nodeName, Integer seatTable, Integer seatPosition) {
		// A seat with either coordinate missing is omitted entirely rather than written
		// half-filled.
		if (seatTable != null && seatPosition != null) {
			ObjectNode node = parent.putObject(nodeName);
			node.put("table", seatTable);
			node.put("position", seatPosition);
		}
	}

	public static void putSeatNode(ObjectNode parent, Integer seatTable, Integer seatPosition) {
		putSeatNode(parent, "seat", seatTable, seatPosition);		
	}

	public static void putTableSplitNode(ObjectNode parent, List<SeatDataTO> seats) {
		// A null or empty list writes no "seats" key at all, not an empty array.
		if (seats != null && !seats.isEmpty()) {
			ArrayNode arrayNode = parent.putArray("seats");
			seats.forEach((seat) -> {
				ObjectNode node = JsonNodeFactory.instance.objectNode();
				node.put("table", seat.getTable());
				node.put("position", seat.getPosition());
				// The "other" sub-node is written only when both of its coordinates are known.
				if (seat.getOtherTable() != null && seat.getOtherPosition() != null) {
					ObjectNode otherNode = node.putObject("other");
					otherNode.put("table", seat.getOtherTable());
					otherNode.put("position", seat.getOtherPosition());
				}
				// Adds "player" inside this array element; it is skipped for an empty seat.
				putPlayerNode(node, seat.getPlayer());
				arrayNode.add(node);
			});
		}		
	}

	/**
	 * Writes the same id, card, firstName and lastName shape as the PlayerTO overload further
	 * down, so clients see one player format from either source; keep the two in step.
	 */
	public static void putPlayerNode(ObjectNode parent, Player player) {
		if (player != null) {
			ObjectNode node = parent.putObject("player");
			node.put("id", player.getId());
			node.put("card", player.getClubCard());
			node.put("firstName", player.getFirstName());
			node.put("lastName", player.getLastName());
		}
	}

	/**
	 * Returns a node not yet attached to any parent, or null for a null day; the caller must add
	 * it somewhere.
	 */
	public static ObjectNode newDayNode(DayMapTO day) {
		if (day != null) {
			ObjectNode node = JsonNodeFactory.instance.objectNode();
			node.put("major", day.getMajor());
			node.put("minor", day.getMinor());
			// "name" is left out when absent rather than written as null.
			if (day.getName() != null) node.put("name", day.getName());
			if (day.getDestination() != null) {
				// The destination reuses the "day" shape (major, minor, optional name) under the
				// key "destination".
				putDayNode(node, "destination", day.getDestination());
			}
			return node;
		}
		return null;
	}

	public static void putDayNode(ObjectNode parent, Day day) {
		putDayNode(parent, "day", day);
	}

	public static void putDayNode(ObjectNode parent, String nodeName, Day day) {
		if (day != null) {
			ObjectNode node = parent.putObject(nodeName);
			node.put("major", day.getMajor());
			node.put("minor", day.getMinor());
			if (day.getName() != null) node.put("name", day.getName());
		}
	}

	/**
	 * Has no null check on reg; putRegistrationNodes(RegistrationTO) calls it only after its own
	 * null check. Reads the day from the TO's flat day fields.
	 */
	public static void putDayNode(ObjectNode parent, RegistrationTO reg) {
		ObjectNode node = parent.putObject("day");		
		node.put("major", reg.getDayMajor());
		node.put("minor", reg.getDayMinor());
		if (reg.getDayName() != null) node.put("name", reg.getDayName());
	}

	public static void putPlayerNode(ObjectNode parent, PlayerTO player) {
		if (player != null) {
			ObjectNode node = parent.putObject("player");
			node.put("id", player.getId());
			node.put("card", player.getClubCard());
			node.put("firstName", player.getFirstName());
			node.put("lastName", player.getLastName());
		}
	}

	public static void putJackpotListNode(ObjectNode parent, List<Jackpot> jackpots) {
		// A null or empty list writes no "jackpots" key; each jackpot gets "value" only when its
		// value to pay is set.
		if (jackpots != null && !jackpots.isEmpty()) {
			ArrayNode arrayNode = parent.putArray("jackpots");
			jackpots.forEach((jackpot) -> {
				ObjectNode node = JsonNodeFactory.instance.objectNode();
				node.put("id", jackpot.getId());
				node.put("name", jackpot.getName());
				if (jackpot.getValueToPay() != null) node.put("value", jackpot.getValueToPay().doubleValue());
				arrayNode.add(node);
			});
		}
	}

	/**
	 * Requires reg.getTime() to be non-null. Each of amount and fee falls back from the
	 * registration to its buy-in, e.g. a null registration amount with a buy-in amount of 20
	 * writes "amount": 20.0; if both are null the key is omitted.
	 */
	public static void putRegistrationNodes(ObjectNode parent, Registration reg) {
		if (reg != null) {
			Purchasable buyIn = reg.getPurchasable();
			ObjectNode node = parent.putObject("registration");
			node.put("id", reg.getId());
			node.put("time", reg.getTime().getMillis());	
			// This "day" is a plain string inside the registration node, distinct from the "day"
			// object that putDayNode adds to the parent below.
			node.put("day", ServiceUtil.dayName(reg.getDay()));
			if (reg.getAmount() != null)
				node.put("amount", reg.getAmount().doubleValue());
			else if (buyIn != null && buyIn.getAmount() != null) 
				node.put("amount", buyIn.getAmount().doubleValue());
			if (reg.getFee() != null)
				node.put("fee", reg.getFee().doubleValue());
			else if (buyIn != null && buyIn.getFee() != null) 
				node.put("fee", buyIn.getFee().doubleValue());						
			// Points fall back to the buy-in's points whenever a buy-in exists; with neither,
			// "points" is omitted.
			if (reg.getPoints() != null)
				node.put("points", reg.getPoints().intValue());	
			else if (buyIn != null) {
				node.put("points", buyIn.getPoints());
			}
			if (reg.getPayment() != null) node.put("payment", reg.getPayment().name());									
			// Null link entries are dropped before each one is mapped to its jackpot.
			putJackpotListNode(node, reg.getRegistrationJackpots().stream()
					.filter(Objects::nonNull)
					.map(RegistrationJackpot::getJackpot1)
					.collect(Collectors.toList()));
			// "day" and "player" go on the parent, beside "registration", not inside it.
			putDayNode(parent, reg.getDay());
			putPlayerNode(parent, reg.getPlayer());
		}
	}
	
	/**
	 * Unlike the entity overload, there is no fallback: amount and fee appear only when set on the
	 * TO, and points are always written.
	 */
	public static void putRegistrationNodes(ObjectNode parent, RegistrationTO reg) {
		if (reg != null) {
			ObjectNode node = parent.putObject("registration");
			node.put("id", reg.getId());
			node.put("time", reg.getCreated().getMillis());	
			if (reg.getAmount() != null) node.put("amount", reg.getAmount().doubleValue());
			if (reg.getFee() != null) node.put("fee", reg.getFee().doubleValue());
			node.put("points", reg.getPoints());
			if (reg.getPayment() != null) node.put("payment", reg.getPayment().name());
			putJackpotListNode(node, reg.getJackpots());
			putDayNode(parent, reg);
			putPlayerNode(parent, reg.getPlayer());
		}
	}

	/**
	 * newPayment takes precedence over the payment stored on the purchase; lastPayment is reported
	 * separately. Without a Purchasable the node holds no type, amount, fee or points.
	 */
	public static void putPurchaseNodes(ObjectNode parent, Purchase purchase, Payment newPayment, Payment lastPayment) {
		if (purchase != null) {
			ObjectNode node = parent.putObject("purchase");
			node.put("id", purchase.getId());
			node.put("time", purchase.getTime().getMillis());
			Purchasable purchasable = purchase.getPurchasable();			
			if (purchasable != null) {
				node.put("type", purchasable.getType().name());
				// Amount and fee each prefer the purchase's own value over the Purchasable's, e.g.
				// a purchase fee of 5 beats a catalogue fee of 3.
				if (purchase.getAmount() != null)
					node.put("amount", purchase.getAmount().doubleValue());
				else if (purchasable.getAmount() != null) 
					node.put("amount", purchasable.getAmount().doubleValue());
				if (purchase.getFee() != null)
					node.put("fee", purchase.getFee().doubleValue());
				else if (purchasable.getFee() != null) 
					node.put("fee", purchasable.getFee().doubleValue());
				if (purchase.getPoints() != null)
					node.put("points", purchase.getPoints().intValue());
				else node.put("points", purchasable.getPoints());
			}
			if (newPayment != null) node.put("payment", newPayment.name());
			else if (purchase.getPayment() != null) node.put("payment", purchase.getPayment().name());
			if (lastPayment != null) node.put("lastPayment", lastPayment.name());
			// As with registrations, "day" is written beside "purchase" on the parent.
			putDayNode(parent, purchase.getDay());
		}
	}
	
	/**
	 * Describes a prospective purchase from the Purchasable alone; when useAverage() is true,
	 * avgPoints replaces the fixed points, e.g. avgPoints 12000 is written instead of the
	 * catalogue value.
	 */
	public static void putPurchaseNode(ObjectNode parent, Purchasable purchasable, Payment payment, int avgPoints) {
		if (purchasable != null) {
			ObjectNode node = parent.putObject("purchase");			
			node.put("type", purchasable.getType().name());
			if (purchasable.getAmount() != null)
				node.put("amount", purchasable.getAmount().doubleValue());
			if (purchasable.getFee() != null)
				node.put("fee", purchasable.getFee().doubleValue());
			node.put("points", (purchasable.useAverage() ? avgPoints : purchasable.getPoints()));
			if (payment != null) node.put("payment", payment.name());
		}
	}
	
	public static void putCashPurchaseNode(ObjectNode parent, BigDecimal value, Payment payment) {
		// The node is written even when value is null, in which case only the type and any payment
		// appear.
		ObjectNode node = parent.putObject("purchase");			
		node.put("type", PurchasableType.rb.name());
		if (value != null) {
			node.put("amount", value.doubleValue());
			node.put("fee", 0);
			// intValue truncates, so a value of 150.75 writes "amount": 150.75 but "points": 150.
			node.put("points", value.intValue());
		}
		if (payment != null) node.put("payment", payment.name());		
	}
	
	/**
	 * Returns a detached node, or null for a null performance. endTime must be set; "rank" appears
	 * only when pos is given, and only the first registration's player is shown.
	 */
	public static ObjectNode newRankNode(Performance perf, Integer pos) {
		if (perf != null) {
			ObjectNode node = JsonNodeFactory.instance.objectNode();
			node.put("id", perf.getId());
			node.put("seq", perf.getSeq());
			node.put("endTime", perf.getEndTime().getMillis());
			node.put("endLevel", perf.getEndLevel());
			node.put("endLevelSeconds", perf.getEndLevelSeconds());
			node.put("points", perf.getPoints());
			if (pos != null) node.put("rank", pos);
			if (perf.getRegistrations() != null && !perf.getRegistrations().isEmpty()) {
				putPlayerNode(node, perf.getRegistrations().get(0).getPlayer());
			}
			return node;
		}
		return null;
	}

	public static void putPerformanceNode(ObjectNode parent, Performance perf, Bounty bounty) {
		if (perf != null) {
			ObjectNode node = parent.putObject("performance");
			node.put("id", perf.getId());
			node.put("time", perf.getTime().getMillis());
			node.put("seq", perf.getSeq());
			node.put("timeliness", perf.isTimeliness());
			node.put("reEntry", perf.isReEntry());
			node.put("points", perf.getPoints());
			node.put("tokens", perf.getKnockoutCount());
			// Requires getBounty() to be non-null whenever a bounty object is passed.
			if (bounty != null) node.put("bounty", bounty.getBounty().doubleValue());			
			Seat seat = perf.getSeat();			
			// The seat is written only when both the seat and its key exist.
			if (seat != null && seat.getPk() != null) {
				putSeatNode(node, seat.getPk().getTable(), seat.getPk().getPosition());
			}			
		}
	}

	/**
	 * Same fields as the entity overload, plus optional "lastSeat" and "lastPoints" that let a
	 * client show what changed.
	 */
	public static void putPerformanceNode(ObjectNode parent, PerformanceTO perf, Bounty bounty, Seat lastSeat, int lastPoints) {
		if (perf != null) {
			ObjectNode node = parent.putObject("performance");
			node.put("id", perf.getId());
			node.put("time", perf.getTime().getMillis());
			node.put("seq", perf.getSeq());
			node.put("timeliness", perf.isTimeliness());
			node.put("reEntry", perf.isReEntry());
			node.put("points", perf.getPoints());
			node.put("tokens", perf.getKnockoutCount());
			if (bounty != null) node.put("bounty", bounty.getBounty().doubleValue());		
			// show lastSeat only if different from current seat (if existing)
			if (lastSeat != null && lastSeat.getPk() != null && perf.getSeatTable() != null && perf.getSeatPosition() != null
					&& (lastSeat.getPk().getTable() != perf.getSeatTable() || lastSeat.getPk().getPosition() != perf.getSeatPosition())) {
				putSeatNode(node, "lastSeat", lastSeat.getPk().getTable(), lastSeat.getPk().getPosition());
			}	
			// A lastPoints of 0 or less means there is nothing to report; equal points are also
			// suppressed, e.g. lastPoints 8000 with current points 8000 writes nothing.
			if (lastPoints > 0 && lastPoints != perf.getPoints()) {
				node.put("lastPoints", lastPoints);				
			}
			// The current seat is written last, and putSeatNode skips it when either coordinate is
			// null.
			putSeatNode(node, perf.getSeatTable(), perf.getSeatPosition());			
		}
	}
	
	public static void putPerformanceNode(ObjectNode parent, PerformanceTO perf, Bounty bounty) {
		// A null seat and 0 points make sure neither "lastSeat" nor "lastPoints" is written.
		putPerformanceNode(parent, perf, bounty, (Seat)null, 0);
	}
	
	public static JsonNode read(ObjectMapper mapper, String data) {
		// A null or empty string returns null without parsing, so callers get the same null for no
		// input as for invalid JSON.
		if (Strings.isNullOrEmpty(data)) return null;
		try {
			// A parse failure is logged as a warning and also turned into null.
			return mapper.readTree(data);
		} catch (IOException ex) {
			logger.warn("Failed to read JSON from string", ex);
			return null;
		}
	}

	public static String write(ObjectMapper mapper, JsonNode json) {
		// A null tree, or a serialization failure (logged), both yield null.
		if (json != null) {
			try {
				return mapper.writeValueAsString(json);
			} catch (JsonProcessingException ex) {
				logger.warn("Failed to write JSON to string", ex);
				return null;
			}
		}
		return null;		
	}
}
