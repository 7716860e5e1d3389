package it.ralnelio.cmweb.api.client.dto;

import javax.xml.bind.annotation.XmlType;

/**
 * The type of re-entry is dependent on whether the previous entry is still alive when the
 * re-entry was purchased:
 *
 * <ul>
 *     <li>eliminated: previous entry is eliminated from the game</li>
 *     <li>accumulator: previous entry is still in play</li>
 *     <li>bestStack: previous entry is still in play, and take the best stacks to continue with</li>
 * </ul>
 *
 */
@XmlType(name = "ReEntryTypeEnum")
public enum ReEntryTypeEnum {
    /**
     * Names, including the camel-case bestStack, are the serialized values and must be sent
     * exactly.
     */
    eliminated,
    accumulator,
    bestStack
}
