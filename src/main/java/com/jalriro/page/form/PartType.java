/*
 * Maps the "type" string of a form part config to the constructor of the matching part class.
 * FormBuilder calls PartType.valueOf on the config's type, then calls create with the host form,
 * the body layout and the same config. Each constant's name is therefore the exact, case-sensitive
 * string a config must carry. Every constant overrides create to build one part class, and no
 * constant keeps state or shares data with another.
 */
package com.jalriro.page.form;

import android.view.ViewGroup;

import com.jalriro.page.form.part.AddressField;
import com.jalriro.page.form.part.AgeField;
import com.jalriro.page.form.part.AutocompleteField;
import com.jalriro.page.form.part.ButtonsField;
import com.jalriro.page.form.part.CallbackField;
import com.jalriro.page.form.part.CallbackOptionField;
import com.jalriro.page.form.part.CardsField;
import com.jalriro.page.form.part.ChequeField;
import com.jalriro.page.form.part.ContactsEmailField;
import com.jalriro.page.form.part.DateField;
import com.jalriro.page.form.part.DateTimeField;
import com.jalriro.page.form.part.DateTimeLocalizedField;
import com.jalriro.page.form.part.DurationField;
import com.jalriro.page.form.part.EmailField;
import com.jalriro.page.form.part.FormPart;
import com.jalriro.page.form.part.Header;
import com.jalriro.page.form.part.HermesMarkup;
import com.jalriro.page.form.part.HermesNumberField;
import com.jalriro.page.form.part.HermesOptionField;
import com.jalriro.page.form.part.HermesSeparator;
import com.jalriro.page.form.part.HermesTimeField;
import com.jalriro.page.form.part.LengthField;
import com.jalriro.page.form.part.LinkifiedTextArea;
import com.jalriro.page.form.part.MoneyField;
import com.jalriro.page.form.part.NumberField;
import com.jalriro.page.form.part.OptionField;
import com.jalriro.page.form.part.PasswordField;
import com.jalriro.page.form.part.PercentField;
import com.jalriro.page.form.part.PhoneNumberField;
import com.jalriro.page.form.part.PictureField;
import com.jalriro.page.form.part.TableField;
import com.jalriro.page.form.part.TaxedUnitaryPriceField;
import com.jalriro.page.form.part.TextAreaField;
import com.jalriro.page.form.part.TrimmedTextField;
import com.jalriro.page.form.part.TypeaheadField;
import com.jalriro.page.form.part.UnitField;
import com.jalriro.page.form.part.UnitaryPriceField;

import org.json.JSONObject;

/**
 * Package-private, so only code in this package can look up types. An unknown type string makes
 * valueOf throw IllegalArgumentException before any part is built.
 */
enum PartType {

    /**
     * Config type "age". Every constant below follows the same pattern, passing form, parent and
     * config straight to a single constructor.
     */
    age() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new AgeField(form, parent, config);
        }
    },

    /**
     * Constants are found by name, so their order in this list does not change which class valueOf
     * returns for a config.
     */
    autocomplete() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new AutocompleteField(form, parent, config);
        }
    },

    address() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new AddressField(form, parent, config);
        }
    },

    /**
     * FormBuilder casts the result to Field whenever the config has a key or composite_key, so a
     * type used with either must build a Field. Configs without a key may use any FormPart.
     */
    buttons() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new ButtonsField(form, parent, config);
        }
    },

    callback() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new CallbackField(form, parent, config);
        }
    },

    /**
     * The underscore is part of the name, so a config must say "callback_option" exactly;
     * "callback" alone selects the constant above.
     */
    callback_option() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new CallbackOptionField(form, parent, config);
        }
    },

    cards() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new CardsField(form, parent, config);
        }
    },

    cheque() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new ChequeField(form, parent, config);
        }
    },  date() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new DateField(form, parent, config);
        }
    },

    datetime() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new DateTimeField(form, parent, config);
        }
    },

    /**
     * Plain "option" builds OptionField; "hermes_option" and "callback_option" are different
     * constants with their own classes.
     */
    option() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new OptionField(form, parent, config);
        }
    },

    duration() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new DurationField(form, parent, config);
        }
    },

    email() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new EmailField(form, parent, config);
        }
    }, header() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new Header(form, parent, config);
        }
    },

    /**
     * The hermes_ constants are matched by their full names, prefix included: hermes_markup,
     * hermes_number, hermes_option, hermes_separator and hermes_time.
     */
    hermes_markup() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new HermesMarkup(form, parent, config);
        }
    },

    hermes_number() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new HermesNumberField(form, parent, config);
        }
    },  hermes_option() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new HermesOptionField(form, parent, config);
        }
    }, hermes_separator() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new HermesSeparator(form, parent, config);
        }
    }, hermes_time() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new HermesTimeField(form, parent, config);
        }
    },  length() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new LengthField(form, parent, config);
        }
    },

    /**
     * "linkified_textarea" builds LinkifiedTextArea, a different class from the TextAreaField that
     * "textarea" builds.
     */
    linkified_textarea() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new LinkifiedTextArea(form, parent, config);
        }
    },

    /**
     * "money", "percent", "unitary_price" and "taxed_unitary_price" each map to their own class
     * rather than sharing one.
     */
    money() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new MoneyField(form, parent, config);
        }
    },  number() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new NumberField(form, parent, config);
        }
    },  password() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new PasswordField(form, parent, config);
        }
    },

    /**
     * Config type "percent", building PercentField.
     */
    percent() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new PercentField(form, parent, config);
        }
    },  phonenumber() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new PhoneNumberField(form, parent, config);
        }
    }, picture() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new PictureField(form, parent, config);
        }
    }, table() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new TableField(form, parent, config);
        }
    },

    taxed_unitary_price() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new TaxedUnitaryPriceField(form, parent, config);
        }
    },

    /**
     * The config name "text" builds TrimmedTextField, a class whose name differs from the type
     * string.
     */
    text() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new TrimmedTextField(form, parent, config);
        }
    },

    textarea() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new TextAreaField(form, parent, config);
        }
    },

    /**
     * Config type "typeahead", building TypeaheadField, a class separate from the
     * AutocompleteField built by "autocomplete".
     */
    typeahead() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new TypeaheadField(form, parent, config);
        }
    },

    unitary_price() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new UnitaryPriceField(form, parent, config);
        }
    },

    /**
     * valueOf needs an exact match, so "unit" selects only this constant, never "unitary_price".
     */
    unit() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new UnitField(form, parent,config);
        }
    },

    /**
     * The config name "localized_datetime" puts its words in the opposite order from the class
     * name DateTimeLocalizedField.
     */
    localized_datetime() {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new DateTimeLocalizedField(form, parent,config);
        }
    },

    /**
     * Declared without the empty parentheses the other constants use, which means the same thing.
     * "contact_email" builds ContactsEmailField, whose class name uses the plural.
     */
    contact_email {
        @Override
        public FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config) {
            return new ContactsEmailField(form, parent,config);
        }
    };

    /**
     * Overridden by every constant. parent is the body layout that FormBuilder later adds the
     * part's root view to, and config is the whole entry from the fields array, type included.
     */
    public abstract FormPart create(FormFragmentInterface form, ViewGroup parent, JSONObject config);


}
