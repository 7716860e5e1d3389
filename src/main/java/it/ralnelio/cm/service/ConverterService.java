/*
 * Converts persistence entities (purchasables, timers, levels, users) to and from their API DTOs
 * with the injected ModelMapper. customizeMappings runs after injection and registers enum/String
 * converters and property maps on that mapper, and the to* methods depend on those registrations.
 * Several maps skip fields that the to* methods then fill by hand. Timer conversion delegates to
 * the purchasable and level conversions and, inbound, looks up the viewer layout through
 * ViewerLayoutService.
 */
package it.ralnelio.cm.service;

import com.google.common.collect.Lists;

import it.ralnelio.cm.api.dto.LayoutDTO;
import it.ralnelio.cm.api.dto.LevelDTO;
import it.ralnelio.cm.api.dto.PurchasableDTO;
import it.ralnelio.cm.api.dto.TimerDTO;
import it.ralnelio.cm.api.dto.UserDTO;
import it.ralnelio.cm.data.Authority;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.data.Timer;
import it.ralnelio.cm.data.TimerLevel;
import it.ralnelio.cm.data.TimerPurchasable;
import it.ralnelio.cm.data.User;
import it.ralnelio.cm.data.ViewerLayout;

import java.util.List;

import javax.annotation.PostConstruct;

import org.modelmapper.AbstractConverter;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConverterService {

	@Autowired
	private ModelMapper modelMapper;
	
	@Autowired
	private ViewerLayoutService viewerLayoutService;
	
	/**
	 * The injected ModelMapper is changed in place, so these registrations also reach any other
	 * code that maps with the same instance.
	 */
	@PostConstruct
	public void customizeMappings() {
		// custom converters
		modelMapper.addConverter(new AbstractConverter<PurchasableType, String>() {

			@Override
			protected String convert(PurchasableType type) {
				return type != null ? type.name() : null;
			}
			
		});		
		modelMapper.addConverter(new AbstractConverter<String, PurchasableType>() {

			@Override
			protected PurchasableType convert(String type) {
				return type != null ? PurchasableType.valueOf(type) : null;
			}
			
		});
		modelMapper.addConverter(new AbstractConverter<StandingsLayout.Type, String>() {

			@Override
			protected String convert(StandingsLayout.Type type) {
				return type != null ? type.name() : null;
			}
			
		});		
		modelMapper.addConverter(new AbstractConverter<String, StandingsLayout.Type>() {

			@Override
			protected StandingsLayout.Type convert(String type) {
				return type != null ? StandingsLayout.Type.valueOf(type) : null;
			}
			
		});
		modelMapper.addConverter(new AbstractConverter<Timer.PrizePoolType, String>() {

			@Override
			protected String convert(Timer.PrizePoolType type) {
				return type != null ? type.name() : null;
			}
			
		});		
		modelMapper.addConverter(new AbstractConverter<String, Timer.PrizePoolType>() {

			@Override
			protected Timer.PrizePoolType convert(String type) {
				return type != null ? Timer.PrizePoolType.valueOf(type) : null;
			}
			
		});
		modelMapper.addConverter(new AbstractConverter<ViewerLayout.Type, String>() {

			@Override
			protected String convert(ViewerLayout.Type type) {
				return type != null ? type.name() : null;
			}
			
		});		
		modelMapper.addConverter(new AbstractConverter<String, ViewerLayout.Type>() {

			@Override
			protected ViewerLayout.Type convert(String type) {
				return type != null ? ViewerLayout.Type.valueOf(type) : null;
			}
			
		});
		// simple properties
		PropertyMap<Purchasable, PurchasableDTO> purchasableToDTO = new PropertyMap<Purchasable, PurchasableDTO>() {
			protected void configure(){
				skip(destination.getTypeNum());
				skip(destination.getCount());
			}
		};
		modelMapper.addMappings(purchasableToDTO);			
		// The entity's num becomes the DTO's count. Type is skipped here and set explicitly in
		// toTimerDTO, which also sets typeNum.
		PropertyMap<TimerPurchasable, PurchasableDTO> timerPurchasableToDTO = new PropertyMap<TimerPurchasable, PurchasableDTO>() {
			protected void configure(){
				skip(destination.getType());
				skip(destination.getTypeNum());
				map().setCount(source.getNum());
			}
		};
		modelMapper.addMappings(timerPurchasableToDTO);	
		// In the reverse direction count goes back into num, and type is skipped because
		// toTimerPurchasable sets it with valueOf.
		PropertyMap<PurchasableDTO, TimerPurchasable> timerPurchasableDTOToEntity = new PropertyMap<PurchasableDTO, TimerPurchasable>() {
			protected void configure(){
				skip(destination.getType());
				map().setNum(source.getCount());
			}
		};
		modelMapper.addMappings(timerPurchasableDTOToEntity);	
		
		// Layout, purchasables and levels are skipped in both directions because they need
		// per-item conversion, sorting or a layout lookup, which toTimerDTO and toTimer perform.
		PropertyMap<Timer, TimerDTO> timerToDTO = new PropertyMap<Timer, TimerDTO>() {
			protected void configure(){
				skip(destination.getLayout());
				skip(destination.getPurchasables());
				skip(destination.getLevels());
			}
		};
		modelMapper.addMappings(timerToDTO);				
		PropertyMap<TimerDTO, Timer> timerDTOToEntity = new PropertyMap<TimerDTO, Timer>() {
			protected void configure(){
				skip(destination.getViewerLayout());
				skip(destination.getPurchasables());
				skip(destination.getLevels());
			}
		};
		modelMapper.addMappings(timerDTOToEntity);	
		
		// The password never reaches the DTO. The boolean flags have different names on each side,
		// so they are mapped explicitly.
		PropertyMap<User, UserDTO> userToDTO = new PropertyMap<User, UserDTO>() {
			protected void configure(){
				skip(destination.getPassword());
				map().setSystem(source.isSystemUser());
				map().setEnabled(source.isAccountEnabled());
			}
		};
		modelMapper.addMappings(userToDTO);				
		// Unlike the outbound map, this one does not skip the password.
		PropertyMap<UserDTO, User> userDTOToEntity = new PropertyMap<UserDTO, User>() {
			protected void configure(){
				map().setSystemUser(source.isSystem());
				map().setAccountEnabled(source.isEnabled());
			}
		};
		modelMapper.addMappings(userDTOToEntity);
	}

	public PurchasableDTO toPurchasableDTO(Purchasable obj) {
		if( obj == null )
			return null;
		PurchasableDTO dto = modelMapper.map(obj, PurchasableDTO.class);
		// The ordinal follows declaration order in PurchasableType and becomes the first sort key
		// in toTimerDTO; this line expects a non-null type.
		dto.setTypeNum(obj.getType().ordinal());
		return dto;
	}

	public Purchasable toPurchasable(PurchasableDTO dto) {
		if( dto == null )
			return null;
		return modelMapper.map(dto, Purchasable.class);
	}

	public TimerPurchasable toTimerPurchasable(Timer timer,
			PurchasableDTO dto) {
		if( dto == null )
			return null;
		TimerPurchasable obj = modelMapper.map(dto, TimerPurchasable.class);
		// valueOf throws when the DTO's type is null or unknown, so a purchasable without a valid
		// type stops the whole toTimer call.
		obj.setType(PurchasableType.valueOf(dto.getType()));
		// Links the purchasable back to its owning timer; toTimer passes the timer it is building.
		obj.setTimer(timer);
		return obj;
	}

	public TimerDTO toTimerDTO(Timer obj) {
		if( obj == null )
			return null;
		TimerDTO dto = modelMapper.map(obj, TimerDTO.class);
		dto.setLayout(modelMapper.map(obj.getViewerLayout(), LayoutDTO.class));
		List<TimerPurchasable> purchasables = obj.getPurchasables();
		// Replaces the DTO list with an empty one sized to the entity list before filling it.
		dto.setPurchasables(Lists.newArrayListWithExpectedSize(purchasables.size()));
		PurchasableDTO tmp;
		for( TimerPurchasable purchasable : purchasables ) {
			tmp = modelMapper.map(purchasable, PurchasableDTO.class);
			tmp.setType(purchasable.getType().name());
			tmp.setTypeNum(purchasable.getType().ordinal());
			dto.getPurchasables().add(tmp);
		}
		// Orders by type ordinal, then amount, fee and points. For example, two entries with
		// typeNum 0 and amounts 10 and 5 end up with the amount-5 entry first. Amount and fee are
		// compared with compareTo, so both must be non-null.
		dto.getPurchasables().sort((first, second) -> {
				int cmp = Integer.compare(first.getTypeNum(), second.getTypeNum());
				if( cmp == 0 ) {
					cmp = first.getAmount().compareTo(second.getAmount());
					if( cmp == 0 ) {
						cmp = first.getFee().compareTo(second.getFee());
						if( cmp == 0 ) {
							cmp = Integer.compare(first.getPoints(), second.getPoints());
						}
					}
				}
				return cmp;
			});
		List<TimerLevel> levels = obj.getLevels();
		dto.setLevels(Lists.newArrayListWithExpectedSize(levels.size()));
		// sortLevels runs after levels was fetched but before the loop reads it, and the loop
		// walks that same list reference.
		obj.sortLevels();
		for( TimerLevel level : levels )
			dto.getLevels().add(toLevelDTO(level));
		return dto;
	}

	public Timer toTimer(TimerDTO dto) {
		if( dto == null )
			return null;
		Timer obj = modelMapper.map(dto, Timer.class);
		// dto.getLayout() must be non-null. An id that resolves to no layout falls back to the
		// layout with id 1.
		ViewerLayout vl = viewerLayoutService.get(dto.getLayout().getId());
		if( vl == null )
			vl = viewerLayoutService.get(1l);
		obj.setViewerLayout(vl);
		List<PurchasableDTO> purchasables = dto.getPurchasables();
		// A null purchasable list is treated as empty. Each entry is converted with obj as its
		// timer before being added.
		if( purchasables != null )
			for( PurchasableDTO purchasable : purchasables )
				obj.addPurchasable(toTimerPurchasable(obj, purchasable));
		List<LevelDTO> levels = dto.getLevels();
		// A null level list is likewise treated as empty.
		if( levels != null )
			for( LevelDTO level : levels )
				obj.addLevel(toTimerLevel(level));
		return obj;
	}

	public UserDTO toUserDTO(User obj) {
		if( obj == null )
			return null;
		UserDTO dto = modelMapper.map(obj, UserDTO.class);
		List<Authority> authorities = obj.getAuthorities();
		// Roles are the authorities' constant names, in the entity's list order.
		dto.setRoles(Lists.newArrayListWithExpectedSize(authorities.size()));
		for( Authority authority : authorities )
			dto.getRoles().add(authority.name());
		return dto;
	}
	
	public User toUser(UserDTO dto) {
		if( dto == null )
			return null;
		User obj = modelMapper.map(dto, User.class);
		// Clears whatever the mapper put into authorities, so the roles list alone decides the
		// result; a null roles list leaves the user with no authorities.
		obj.getAuthorities().clear();
		List<String> roles = dto.getRoles();
		if( roles != null )
			for( String role : roles )
				obj.getAuthorities().add(Authority.valueOf(role));
		return obj;
	}
	
	/**
	 * Levels use the mapper's default property matching, with no custom map.
	 */
	public LevelDTO toLevelDTO(TimerLevel obj) {
		if( obj == null )
			return null;
		return modelMapper.map(obj, LevelDTO.class);
	}

	public TimerLevel toTimerLevel(LevelDTO dto) {
		if( dto == null )
			return null;
		return modelMapper.map(dto, TimerLevel.class);
	}

}
