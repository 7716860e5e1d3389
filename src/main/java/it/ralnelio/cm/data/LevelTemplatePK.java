package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template is the set of rows sharing a name; number orders its levels.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class LevelTemplatePK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Size(min = 1, max = 255)
	@Basic(optional = false)
	private String name;

	@Min(1)
	@Basic(optional = false)
	private int number;

}
