package it.ralnelio.cm.stream;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body POSTed to a timer channel: {"action":"play"|"pause"|"time","value":seconds}. The value is
 * read only by the time action.
 */
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class MessageDTO {

    public enum Action { play, pause, time }

    private Action action;
    private Integer value;
}
