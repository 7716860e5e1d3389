package it.ralnelio.cm.api.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user of the REST API with the names of its authorities as roles. The password is only read
 * from requests; ConverterService never copies it into an outgoing DTO.
 */
@NoArgsConstructor
@XmlRootElement
public @Getter @Setter class UserDTO {

    private Long id;
    private String username;
    private String password;
    private boolean system;
    private boolean enabled;
    private List<String> roles;
}
