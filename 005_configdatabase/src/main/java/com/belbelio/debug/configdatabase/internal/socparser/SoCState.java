package com.belbelio.debug.configdatabase.internal.socparser;

import com.belbelio.debug.configdatabase.TaxonomyHelper;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;
import com.belbelio.debug.configdatabase.internal.parser.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.SAXException;

/** Defines a state of the SoCParser */
enum SoCState {
	/** The starting state that should only be used for parser initializations */
	SHALLOW_PARSE_START() {
		@Override
		public void process(SoCTape tape) throws SAXException {
			// Forwards the same element to soc at once, so the first element is checked instead of
			// being skipped.
			tape.setCurrentState(soc);
			tape.getCurrentState().process(tape);
		}
	},
	/**
	 * State for when it is parsing the beginning of the 'soc' element. This should set as much attributes as necessary
	 * for the soc proxy to function.
	 */
	soc() {
		@Override
		public void process(SoCTape tape) throws SAXException {
			// In shallow mode the first element must be the soc root; any other name rejects the
			// whole file.
			if (!tape.getElementName().equals(soc.toString())) {
				throw new SAXException(Messages.FILE_CONTAINS_NO_SOC.getLocalisedValue(tape.getInputFile() //
						.getAbsolutePath()));
			}

			switch (tape.getElementType()) {
			case START -> {
				// get the name of the soc
				String socName = tape.getElementAttributes().getValue("name");
				String taxonomyId = tape.getElementAttributes().getValue("taxonomyId");

				// create a taxonomyId if none is given
				if (taxonomyId == null || taxonomyId.isEmpty()) {
					// The fallback id uses the parent directory name as vendor, e.g.
					// "v1/chipA.xml" with no name attribute gives vendor "v1" and name "chipA".
					String vendor = tape.getInputFile().getParentFile().getName();
					if (socName == null) {
						// use the file name
						socName = tape.getInputFile().getName();
						socName = socName.substring(0, socName.lastIndexOf('.'));
					}
					taxonomyId = TaxonomyHelper.createTaxonomyUrl("chip", vendor, socName);
				}
				// Stored before the name check, so the tape keeps the id even when the file is
				// then rejected.
				tape.setTaxonomyId(taxonomyId);

				URL image = null;
				try {
					// get image
					String surl = tape.getElementAttributes().getValue("image");
					if (surl != null) {
						image = new URL(surl);
						tape.setImage(image);
					}
				} catch (MalformedURLException e) {
					// A malformed image attribute rejects the file; an absent one leaves image
					// null.
					throw new SAXException(Messages.UNABLE_PARSE_URL.getLocalisedValue(), e);
				}

				if (socName != null && !socName.isEmpty()) {

					// build a soc proxy and stop parsing
					tape.setSocProxy(new SoCProxy(socName, tape.getInputFile(), taxonomyId, image));
					// Throwing ends SAX parsing at the root start tag, so the rest of the file is
					// never read; the proxy is already on the tape.
					throw new SoCParser.FinishedException(); // finished with shallow parsing

				} else {

					throw new SAXException(Messages.SOC_HAS_NO_NAME.getLocalisedValue(tape.getInputFile() //
							.getAbsolutePath()));
				}
			}
			default -> { /* do nothing */ }
			}
		}
	},

	/**
	 * The starting state that should only be used for parser initializations or some other unimportant situation where
	 * the parser is actually looking at the contents of the SoC file
	 */
	DEEP_PARSE_START() {
		@Override
		public void process(SoCTape tape) throws SAXException {
			// Every deep parse starts from an empty SoC; cores are added to it only at their end
			// tags.
			tape.setRealSoc(new SoC());
			tape.setCurrentState(core);
			tape.getCurrentState().process(tape);
		}
	},
	/** Parses the description element. A description element is structured like this `eg: <description language="">the description text contents`. */
	description() {

		// Holds the language from the start tag until the matching end tag uses it as the map key.
		String lang = null;

		@Override
		public void process(SoCTape tape) throws SAXException {
			if (tape.getElementName().equals(description.toString())) {
				switch (tape.getElementType()) {
				case START : {
					lang = tape.getElementAttributes().getValue("language");
					// Text is collected only between this start tag and the end tag below.
					tape.startRecordingElementTextContents();
					break;
				}
				case END : {
					// With no language attribute the key is null; a second description with the
					// same language replaces the first.
					tape.getDescriptions().put(lang, tape.getElementTextContents().toString());
					tape.stopRecordingElementTextContents();
					break;
				}
				default : {
					/* do nothing */ }
				}
			} else if (tape.getElementName().equals(SoCState.descriptions.toString())) {
				tape.setCurrentState(SoCState.descriptions);
				tape.getCurrentState().process(tape);
			} else if (tape.getElementName().equals(SoCState.core.toString())) {
				tape.setCurrentState(SoCState.core);
				tape.getCurrentState().process(tape);
			} else {
				// Elements this state does not handle are ignored.
				return;
			}
		}
	},
	/** This state is intended to handle the {@link #descriptions} element of a soc file. */
	descriptions() {
		@Override
		public void process(SoCTape tape) throws SAXException {
			if (tape.getElementName().equals(descriptions.toString())) {
				switch (tape.getElementType()) {
				case START : {
					// A fresh map per descriptions element, so any map from an earlier one is
					// dropped from the tape.
					tape.setDescriptions(new HashMap<String, String>());
					tape.setCurrentState(description);
					break;
				}
				default : {
					/* do nothing */ }
				}

			} else if (tape.getElementName().equals(SoCState.description.toString())) {
				tape.setCurrentState(SoCState.description);
				tape.getCurrentState().process(tape);
			} else if (tape.getElementName().equals(SoCState.core.toString())) {
				tape.setCurrentState(SoCState.core);
				tape.getCurrentState().process(tape);
			} else {
				return;
			}
		}
	},
	/**
	 * parses a core element. A core element store CoreExtensionInfo which is set by the {@link #tcf} element. A core is
	 * structured like this ` eg: <core name="" core_definition=""> above the start element.The core element contains
	 * attributes and child elements such as the descriptions element with descriptions for the core and the tcf element
	 * which must at least one per core.
	 */
	core() {
		@Override
		public void process(SoCTape tape) throws SAXException {
			if (tape.getElementName().equals(core.toString())) {
				switch (tape.getElementType()) {
				case START : {

					String name = tape.getElementAttributes().getValue("name");
					String coreDefinition = tape.getElementAttributes().getValue("core_definition");
					// Name and core_definition are both required; an empty value is rejected like
					// a missing one.
					if (name != null && !name.isEmpty()) {
						if (coreDefinition != null && !coreDefinition.isEmpty()) {
							// The core stays on the tape until its end tag so that tcf elements
							// can attach extension info to it.
							tape.setTempCore(new SoC.SocCore(name, coreDefinition));
							// set to tcf element
							tape.setCurrentState(SoCState.tcf);
						} else {
							throw new SAXException(Messages.NO_SOC_CORE_DEFINITION.getLocalisedValue(name,
									tape.getInputFile().getAbsolutePath()));
						}
					} else {
						throw new SAXException(Messages.NO_SOC_CORE_NAME.getLocalisedValue(tape.getInputFile()
								.getAbsolutePath()));
					}

					break;
				}
				case END : {

					SoC.SocCore core = tape.getTempCore();
					if (core != null) {
						// A core is accepted only if at least one tcf added extension info;
						// otherwise the file is rejected.
						if (core.getExtensionInfo() != null) {
							// add core to real soc
							tape.getRealSoc().putSocCore(core);
							core = null;
						} else {
							throw new SAXException(Messages.NO_SOC_TCF_FILES.getLocalisedValue(core.getCoreName(),
									tape.getInputFile().getAbsolutePath()));
						}
					}
					break;
				}
				default : {
					/* do nothing */ }
				}

			} else if (tape.getElementName().equals(SoCState.descriptions.toString())) {
				// set this state to descriptions and then send this element to it.
				tape.setCurrentState(SoCState.descriptions);
				tape.getCurrentState().process(tape);
			} else {
				return;
			}
		}
	},
	/** Parses a tcf element and creates an extensionInfo object and adds it to the current core */
	tcf() {
		@Override
		public void process(SoCTape tape) throws SAXException {
			if (tape.getElementName().equals(tcf.toString())) {
								switch (tape.getElementType()) {
								case START : {
									// get board id which is a required attribute
									String tcfID = tape.getElementAttributes().getValue("board_id");
									// A tcf without board_id adds nothing, so a core whose tcf
									// elements all lack it fails at its end tag.
									if (tcfID != null) {
										String addressPrefix = tape.getElementAttributes().getValue("address_prefix");
										boolean isReplaceable = false;
										String replaceableAttr = tape.getElementAttributes().getValue("replaceable");
										if (replaceableAttr != null) {
											// Only "true", in any case, gives true; any other
											// value gives false.
											isReplaceable = Boolean.parseBoolean(replaceableAttr);
										}
										CoreExtensionInfo extInfo = new CoreExtensionInfo(tcfID, addressPrefix,
												isReplaceable);
										// Relies on the core start tag having set the temporary
										// core.
										tape.getTempCore().addExtensionInfo(extInfo);
									}
									break;
								}
								default : {
									/* does nothing */ }
								}
					} else if (tape.getElementName().equals(SoCState.core.toString())) {
						// set this state to core and then send this element to it.
						tape.setCurrentState(SoCState.core);
						// A core end tag reaching the tcf state is passed on so the core can be
						// completed.
						tape.getCurrentState().process(tape);
			} else {
				return;
			}

		}
	},
	/**
	 * The final state that should only be used when it has finished parsing.
	 */
	DONE();


	/**
	 * Do stuff depending on the parser state. This method may have side effects with states contained within the tape
	 *
	 * @param tape
	 *            current state of the parser
	 * @throws SAXException
	 */
	public void process(SoCTape tape) throws SAXException {
	}
}
